package com.example.ui.main

/** Content type for the forward target list. */
internal class ForwardTargetContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException unless index is within items. Equal results mark items
     * whose compositions can be reused.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
