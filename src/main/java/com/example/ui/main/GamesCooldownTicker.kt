package com.example.ui.main

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

// Counts every active game cooldown down by one second, once per second, until cancelled
internal suspend fun tickGamesCooldowns(
    wheelCooldownSec: MutableState<Int>,
    evenOddCooldownSec: MutableState<Int>,
    fastMathCooldownSec: MutableState<Int>,
) {
    // The first decrement happens one second after start, not immediately.
    delay(1000L)
    while (true) {
        // Each value stops at zero. For example, 3 reaches 0 after three ticks, and values at or
        // below zero are left untouched.
        if (wheelCooldownSec.value > 0) wheelCooldownSec.value = wheelCooldownSec.value - 1
        if (evenOddCooldownSec.value > 0) evenOddCooldownSec.value = evenOddCooldownSec.value - 1
        if (fastMathCooldownSec.value > 0) fastMathCooldownSec.value = fastMathCooldownSec.value - 1
        delay(1000L)
    }
}
