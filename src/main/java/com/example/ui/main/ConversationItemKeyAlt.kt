package com.example.ui.main

/** Key factory for the second conversation list. */
internal class ConversationItemKeyAlt(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException unless index is within items. Compose needs each key unique
     * within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
