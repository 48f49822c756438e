package com.example.ui.main

internal class ChatIdComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result = comparator.compare(a, b)
        if (result != 0) return result
        // Final tie-break: the higher id sorts first.
        return compareValues((b as com.example.data.Chat).id, (a as com.example.data.Chat).id)
    }
}
