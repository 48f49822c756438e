/*
 * Declares the user record that Moshi maps to and from JSON objects, with each property tied to a
 * snake_case key; only id, username and display name are required, and every other property
 * defaults to null when absent.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The annotation makes Moshi look up a dedicated adapter class for User rather than building one
 * by reflection, so the adapter's key list must stay in step with these properties.
 */
@JsonClass(generateAdapter = true)
data class User(
    @Json(name = "id") val id: Int,
    @Json(name = "username") val username: String,
    @Json(name = "display_name") val displayName: String,
    @Json(name = "bio") val bio: String? = null,
    @Json(name = "avatar_url") val avatarUrl: String? = null,
    @Json(name = "email") val email: String? = null,
    @Json(name = "two_factor_enabled") val twoFactorEnabled: Int? = null,
    @Json(name = "custom_tag") val customTag: String? = null,
    @Json(name = "custom_tag_color") val customTagColor: String? = null,
    @Json(name = "is_frozen") val isFrozen: Int? = null,
    @Json(name = "is_photo_banned") val isPhotoBanned: Int? = null,
    @Json(name = "photo_ban_until") val photoBanUntil: String? = null,
    @Json(name = "last_seen") val lastSeen: String? = null,
    @Json(name = "zen_points") val zenPoints: Float? = null,
    @Json(name = "hide_gifts") val hideGifts: Int? = null,
    @Json(name = "gifts") val gifts: List<Gift>? = null
)
