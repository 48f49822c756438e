package com.example.ui.main

/**
 * Default content type: null for every item.
 */
internal object ConversationItemDefaultContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null content type, so any item's composition may be reused for any
     * other.
     */
    override fun invoke(item: Any?): Any? = null
}
