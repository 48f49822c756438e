/*
 * Declares the JSON shape of a chat member for Moshi, mapping snake_case keys to properties;
 * @JsonClass requests a generated adapter instead of reflection.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The last four properties have defaults, so an absent key leaves them null; id, username,
 * display_name and role must be present and non-null.
 */
@JsonClass(generateAdapter = true)
data class ChatMember(
    @Json(name = "id") val id: Int,
    @Json(name = "username") val username: String,
    @Json(name = "display_name") val displayName: String,
    @Json(name = "avatar_url") val avatarUrl: String?,
    @Json(name = "bio") val bio: String?,
    @Json(name = "role") val role: String,
    @Json(name = "custom_tag") val customTag: String? = null,
    @Json(name = "custom_tag_color") val customTagColor: String? = null,
    @Json(name = "can_send_photos") val canSendPhotos: Int? = null,
    @Json(name = "mute_until") val muteUntil: Long? = null
)
