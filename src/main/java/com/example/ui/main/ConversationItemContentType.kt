/*
 * Maps a list index to the content type computed for that index's item.
 */
package com.example.ui.main

/**
 * Content type for list optimization.
 */
internal class ConversationItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
