/*
 * Turns a per-item key lambda into a lookup by list index, so an index outside the list throws.
 */
package com.example.ui.main

class ItemKeyOf(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
