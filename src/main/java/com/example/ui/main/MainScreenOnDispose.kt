/*
 * Removes the given lifecycle observer from its owner when a Compose disposable effect is
 * disposed.
 */
package com.example.ui.main

internal class MainScreenOnDispose(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
