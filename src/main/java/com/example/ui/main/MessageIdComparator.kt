/*
 * Orders messages by id, using the id's own compareTo.
 */
package com.example.ui.main

import com.example.data.Message

class MessageIdComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int {
        return a.id.compareTo(b.id)
    }
}
