package com.example.ui.main

import com.example.data.Message

/**
 * Orders messages by ascending id, matching sortedBy { it.id }.
 */
class MessageIdComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int {
        return a.id.compareTo(b.id)
    }
}
