/*
 * Maps an index to the content type of the item there.
 */
package com.example.ui.main

internal class ChatsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
