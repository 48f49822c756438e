/*
 * Maps an index to the key computed from the item there.
 */
package com.example.ui.main

internal class GiftsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
