package com.example.ui.main

/** Key factory for the forward target list. */
internal class ForwardTargetKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException unless index is within items. Compose needs each key unique
     * within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
