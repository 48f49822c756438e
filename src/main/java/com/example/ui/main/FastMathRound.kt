/*
 * Counts down a fast-math round's timer and, at zero, reports the timeout to the server as a wrong
 * answer, then updates shared state from the reply.
 */
package com.example.ui.main

import androidx.compose.runtime.MutableState
import com.example.data.ApiService
import com.example.data.PreferencesManager
import kotlinx.coroutines.delay

/**
 * Обратный отсчёт таймера, отправка на сервер и обработка ответа.
 */
internal suspend fun runFastMathRound(
    api: ApiService,
    prefs: PreferencesManager,
    mathActive: MutableState<Boolean>,
    mathTimerLeft: MutableState<Float>,
    mathIsSubmitting: MutableState<Boolean>,
    localBalance: MutableState<Float>,
    fastMathQuestionsLeft: MutableState<Int>,
    fastMathCooldownSec: MutableState<Int>,
    mathCorrectAnswer: MutableState<Int>,
    mathResultMessage: MutableState<String?>,
) {
    if (!mathActive.value) return
    // Ticks every 100 ms, so 3.0 seconds take about 30 ticks; clearing mathActive stops early.
    while (mathTimerLeft.value > 0f && mathActive.value) {
        delay(100L)
        mathTimerLeft.value -= 0.1f
    }
    // Skips the call if the round ended early or a submission is already running.
    if (!mathActive.value || mathIsSubmitting.value) return
    mathIsSubmitting.value = true
    try {
        val res = api.zpAction(
            prefs.userId,
            mapOf(
                "action" to "fast_math_play",
                "is_correct" to false,
            ),
        )
        if (res.success) {
            res.zenPoints?.let { localBalance.value = it }
            // Without a server count, one question is subtracted locally, e.g. 5 becomes 4.
            fastMathQuestionsLeft.value = res.fastMathLeft ?: (fastMathQuestionsLeft.value - 1)
            fastMathCooldownSec.value = res.fastMathCooldown ?: 0
            mathResultMessage.value = "⌛ Время вышло! Получено +1.00 zP (Ответ был: ${mathCorrectAnswer.value})"
        }
    } catch (_: Exception) {
        mathResultMessage.value = "Ошибка соединения"
    } finally {
        // Runs even on failure, so the round ends and the submitting flag clears.
        mathActive.value = false
        mathIsSubmitting.value = false
    }
}
