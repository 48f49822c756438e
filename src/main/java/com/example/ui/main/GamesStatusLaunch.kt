/*
 * Wraps loadGamesStatus, passing each argument straight through by name: the scope, the loading
 * flag, the API client, the preferences and every game state holder. It adds no logic of its own.
 */
package com.example.ui.main

import androidx.compose.runtime.MutableState

import com.example.data.ApiService
import com.example.data.PreferencesManager

import kotlinx.coroutines.CoroutineScope

internal fun launchGamesStatusLoad(
    scope: CoroutineScope,
    isGamesLoading: MutableState<Boolean>,
    api: ApiService,
    prefs: PreferencesManager,
    localBalance: MutableState<Float>,
    wheelCooldownSec: MutableState<Int>,
    evenOddAttemptsLeft: MutableState<Int>,
    evenOddCooldownSec: MutableState<Int>,
    fastMathQuestionsLeft: MutableState<Int>,
    fastMathCooldownSec: MutableState<Int>,
) {
    // Named arguments matter here, since each game has two Int states and swapped same-typed
    // arguments would still compile.
    loadGamesStatus(
        scope = scope,
        isGamesLoading = isGamesLoading,
        api = api,
        prefs = prefs,
        localBalance = localBalance,
        wheelCooldownSec = wheelCooldownSec,
        evenOddAttemptsLeft = evenOddAttemptsLeft,
        evenOddCooldownSec = evenOddCooldownSec,
        fastMathQuestionsLeft = fastMathQuestionsLeft,
        fastMathCooldownSec = fastMathCooldownSec
    )
}
