/*
 * Holds one chat message parsed from JSON, with each snake_case key mapped to a property. The text
 * fields keep their wire values, and messageText and replyToText pass them through
 * decryptMessageText whenever they are read. Every optional field defaults to null when its key is
 * missing.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi builds the adapter at compile time. It throws when id, chat_id, message_text or created_at
 * is absent, because those have no default.
 */
@JsonClass(generateAdapter = true)
data class Message(
    @Json(name = "id") val id: Int,
    @Json(name = "chat_id") val chatId: Int,
    @Json(name = "sender_id") val senderId: Int? = null,
    @Json(name = "message_text") val rawMessageText: String,
    @Json(name = "created_at") val createdAt: String,
    @Json(name = "sender_name") val senderName: String? = null,
    @Json(name = "sender_username") val senderUsername: String? = null,
    @Json(name = "sender_avatar") val senderAvatar: String? = null,
    @Json(name = "is_system") val isSystem: Int? = null,
    @Json(name = "sender_tag") val senderTag: String? = null,
    @Json(name = "sender_tag_color") val senderTagColor: String? = null,
    @Json(name = "is_read") val isRead: Int? = null,
    @Json(name = "reply_to_message_id") val replyToMessageId: Int? = null,
    @Json(name = "reply_to_text") val rawReplyToText: String? = null,
    @Json(name = "reply_to_username") val replyToUsername: String? = null,
    @Json(name = "poll_votes") val pollVotes: Map<String, Int>? = null,
    @Json(name = "my_vote") val myVote: Int? = null,
    @Json(name = "is_pinned") val isPinned: Int? = null
) {
    /**
     * This has no backing field, so decryptMessageText runs on every read. It is also left out of
     * the data class equals, hashCode and toString.
     */
    val messageText: String
        get() = decryptMessageText(rawMessageText)

    /**
     * A null raw value stays null and skips the decrypt call.
     */
    val replyToText: String?
        get() = rawReplyToText?.let { decryptMessageText(it) }
}
