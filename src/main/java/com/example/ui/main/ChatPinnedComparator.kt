/*
 * Orders chats whose isPinned equals 1 before the rest; any other value counts as unpinned.
 */
package com.example.ui.main

import com.example.data.Chat

internal class ChatPinnedComparator : Comparator<Chat> {
    override fun compare(a: Chat, b: Chat): Int {
        val bPinned = b.isPinned == 1
        val aPinned = a.isPinned == 1
        return compareValues(bPinned, aPinned)
    }
}
