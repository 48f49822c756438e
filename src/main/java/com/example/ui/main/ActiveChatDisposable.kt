/*
 * When Compose disposes the effect, clears ActiveChatTracker.currentChatId by setting it to null.
 */
package com.example.ui.main

import androidx.compose.runtime.DisposableEffectResult

import com.example.data.ActiveChatTracker

internal class ActiveChatDisposable() : DisposableEffectResult {
    override fun dispose() {
        ActiveChatTracker.currentChatId = null
    }
}
