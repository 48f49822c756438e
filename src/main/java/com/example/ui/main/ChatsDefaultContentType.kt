/*
 * Content-type function that returns null for every item it gets.
 */
package com.example.ui.main

internal object ChatsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
