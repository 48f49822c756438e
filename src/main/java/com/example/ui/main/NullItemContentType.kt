package com.example.ui.main

/**
 * Content type function that returns null for every item.
 */
object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
