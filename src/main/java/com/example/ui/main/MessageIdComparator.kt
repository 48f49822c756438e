package com.example.ui.main

import com.example.data.Message

/**
 * Orders by Message id; comparing any non-Message element throws ClassCastException.
 */
internal class MessageIdComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((a as Message).id, (b as Message).id)
}
