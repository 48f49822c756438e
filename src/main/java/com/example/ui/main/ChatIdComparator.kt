/*
 * Breaks ties left by the wrapped comparator by chat id.
 */
package com.example.ui.main

import com.example.data.Chat

internal class ChatIdComparator(private val comparator: Comparator<Chat>) : Comparator<Chat> {
    override fun compare(a: Chat, b: Chat): Int {
        val result = comparator.compare(a, b)
        if (result != 0) return result
        // Swapped arguments sort ids in descending order.
        return compareValues(b.id, a.id)
    }
}
