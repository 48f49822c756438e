/*
 * Shows a random die face from 1 to 6 every 120 ms until isRollingDice is cleared.
 */
package com.example.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun rollDiceLoop(
    isRollingDice: MutableState<Boolean>,
    rollingDiceFace: MutableState<Int>,
) {
    while (isRollingDice.value) {
        rollingDiceFace.value = (1..6).random()
        delay(120)
    }
}
