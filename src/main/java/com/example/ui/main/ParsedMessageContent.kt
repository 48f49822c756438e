/*
 * Holds a message's remaining text plus the optional reply, forward and photo fields parsed from
 * it.
 */
package com.example.ui.main

data class ParsedMessageContent(
    val replyId: Int? = null,
    val replyAuthor: String? = null,
    val replyText: String? = null,
    val forwardedAuthor: String? = null,
    val cleanText: String,
    val photoUrl: String? = null
)
