/*
 * Holds one process-wide mutable chat id, null when none is set.
 */
package com.example.data

object ActiveChatTracker {
    var currentChatId: Int? = null
}
