package com.example.ui.main

internal class ChatLastMessageTimeComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result = comparator.compare(a, b)
        if (result != 0) return result
        // Only on a tie, the later lastMessageTime string sorts first; null counts as empty and
        // sorts last.
        val timeB = (b as com.example.data.Chat).lastMessageTime ?: ""
        val timeA = (a as com.example.data.Chat).lastMessageTime ?: ""
        return compareValues(timeB, timeA)
    }
}
