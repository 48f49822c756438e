package com.example.ui.main

/** Content type for the second conversation list. */
internal class ConversationItemContentTypeAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException unless index is within items. Equal results mark items
     * whose compositions can be reused.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
