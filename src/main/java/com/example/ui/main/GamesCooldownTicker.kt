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
        if (getWheelCooldownSec(wheelCooldownSec) > 0) setWheelCooldownSec(wheelCooldownSec, getWheelCooldownSec(wheelCooldownSec) - 1)
        if (getEvenOddCooldownSec(evenOddCooldownSec) > 0) setEvenOddCooldownSec(evenOddCooldownSec, getEvenOddCooldownSec(evenOddCooldownSec) - 1)
        if (getFastMathCooldownSec(fastMathCooldownSec) > 0) setFastMathCooldownSec(fastMathCooldownSec, getFastMathCooldownSec(fastMathCooldownSec) - 1)
        delay(1000L)
    }
}
