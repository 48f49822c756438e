package com.example.ui.main

/**
 * Returns null for every item, whatever its type.
 */
private object ConversationItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
