/*
 * Sends one fast-math answer to the server and copies the reply's balance, remaining-question
 * count and cooldown into the caller's state, along with a result message. The finally block
 * clears the submitting flag whatever the outcome.
 */
package com.example.ui.main

import androidx.compose.runtime.MutableState

import com.example.data.ApiService
import com.example.data.PreferencesManager

internal suspend fun submitFastMathAnswer(
    api: ApiService, 
    prefs: PreferencesManager, 
    isCorrect: Boolean, 
    localBalance: MutableState<Float>, 
    fastMathQuestionsLeft: MutableState<Int>, 
    fastMathCooldownSec: MutableState<Int>, 
    mathCorrectAnswer: MutableState<Int>, 
    mathResultMessage: MutableState<String?>, 
    mathIsSubmitting: MutableState<Boolean>
) {
    try {
        val response = api.zpAction(prefs.userId, mapOf("action" to "fast_math_play", "is_correct" to isCorrect))
        if (response.success) {
            localBalance.value = response.zenPoints ?: localBalance.value
            // When the server gives no count, it is decremented locally, for example from 3 to 2.
            fastMathQuestionsLeft.value = response.fastMathLeft ?: (fastMathQuestionsLeft.value - 1)
            // A missing cooldown counts as 0 seconds.
            fastMathCooldownSec.value = response.fastMathCooldown ?: 0
            
            if (isCorrect) {
                mathResultMessage.value = "🎉 Правильно! +10.00 zP"
            } else {
                // This reads mathCorrectAnswer, so the caller must set it before submitting.
                mathResultMessage.value = "❌ Неверно! Правильный ответ: ${mathCorrectAnswer.value}. +1.00 zP"
            }
        } else {
            mathResultMessage.value = response.message ?: "Ошибка"
        }
    } catch (e: Exception) {
        // The exception's details are dropped and only a fixed text is shown.
        mathResultMessage.value = "Ошибка соединения"
    } finally {
        mathIsSubmitting.value = false
    }
}
