package com.example.ui.main

import androidx.compose.runtime.MutableState

/**
 * Callback that opens a photo full size by setting the active photo URL in one state holder.
 */
class PhotoUrlSetter(
    private val activePhotoUrl: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(it: String) {
        activePhotoUrl.value = it
    }
}
