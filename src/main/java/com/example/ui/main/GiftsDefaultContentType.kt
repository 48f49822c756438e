package com.example.ui.main

/**
 * Always returns null whatever it is given, so all items share one content type.
 */
internal object GiftsDefaultContentType : (Any?) -> Void? {
    override fun invoke(index: Any?): Void? = null
}
