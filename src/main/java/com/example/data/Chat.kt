/*
 * Describes one chat as Moshi reads it from JSON, with each property bound to the snake_case key
 * named in its @Json annotation. Properties that declare a default take it when their key is
 * absent from the input. The last message text is stored as received and is converted only when
 * lastMessage is read.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Chat(
    @Json(name = "id") val id: Int,
    @Json(name = "type") val type: String,
    @Json(name = "username") val username: String?,
    @Json(name = "title") val title: String,
    @Json(name = "description") val description: String?,
    @Json(name = "creator_id") val creatorId: Int,
    @Json(name = "members_count") val membersCount: Int,
    @Json(name = "my_role") val myRole: String?,
    @Json(name = "last_message") val rawLastMessage: String? = null,
    @Json(name = "last_message_sender") val lastMessageSender: String? = null,
    @Json(name = "last_message_time") val lastMessageTime: String? = null,
    @Json(name = "avatar_url") val avatarUrl: String? = null,
    @Json(name = "opponent") val opponent: User? = null,
    @Json(name = "is_private") val isPrivate: Int? = null,
    @Json(name = "can_send_photos") val canSendPhotos: Int? = null,
    @Json(name = "is_pinned") val isPinned: Int? = null,
    @Json(name = "signatures_enabled") val signaturesEnabled: Int? = null,
    @Json(name = "is_member") val isMember: Boolean? = null,
    @Json(name = "mute_until") val muteUntil: Long? = null
) {
    /**
     * Computed again on every read by passing rawLastMessage to decryptMessageText; when the raw
     * value is null, the result is null and no call is made.
     */
    val lastMessage: String?
        get() = rawLastMessage?.let { decryptMessageText(it) }
}
