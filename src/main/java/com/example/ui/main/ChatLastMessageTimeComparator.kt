/*
 * Breaks ties left by the wrapped comparator by last message time, newest first.
 */
package com.example.ui.main

import com.example.data.Chat

internal class ChatLastMessageTimeComparator(private val comparator: Comparator<Chat>) : Comparator<Chat> {
    override fun compare(a: Chat, b: Chat): Int {
        val result = comparator.compare(a, b)
        if (result != 0) return result
        val timeB = b.lastMessageTime ?: ""
        val timeA = a.lastMessageTime ?: ""
        // Times compare as plain strings, not parsed dates; swapped arguments give descending
        // order.
        return compareValues(timeB, timeA)
    }
}
