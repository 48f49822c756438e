package com.example.ui.main

import androidx.compose.runtime.MutableState

/**
 * Callback form of setConversationActivePhotoUrl, bound to one state holder.
 */
class PhotoUrlSetter(
    private val activePhotoUrl: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(it: String) {
        setConversationActivePhotoUrl(activePhotoUrl, it)
    }
}
