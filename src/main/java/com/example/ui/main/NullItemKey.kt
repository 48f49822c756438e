package com.example.ui.main

/**
 * Key function that returns null for every item.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
