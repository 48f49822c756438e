package com.example.ui.main

internal class ChatPinnedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Reads b before a, so pinned chats (isPinned == 1) sort first.
        val bPinned = (b as com.example.data.Chat).isPinned == 1
        val aPinned = (a as com.example.data.Chat).isPinned == 1
        return compareValues(bPinned, aPinned)
    }
}
