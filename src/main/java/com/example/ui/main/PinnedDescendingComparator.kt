/*
 * Puts pinned chats (isPinned == 1) ahead of all others and treats a null isPinned as unpinned.
 */
package com.example.ui.main

import com.example.data.Chat

import kotlin.comparisons.compareValues

// Pinned chats first
class PinnedDescendingComparator : Comparator<Chat> {
    override fun compare(a: Chat, b: Chat): Int {
        return compareValues((b.isPinned ?: 0) == 1, (a.isPinned ?: 0) == 1)
    }
}
