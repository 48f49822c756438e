/*
 * Holds one gift record: six required fields, and four optional ones that become null when their
 * keys are absent from the JSON.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter set, Moshi serializes this class through GiftJsonAdapter instead of
 * reflection.
 */
@JsonClass(generateAdapter = true)
data class Gift(
    @Json(name = "id") val id: Int,
    @Json(name = "gift_type") val giftType: String,
    @Json(name = "gift_name") val giftName: String,
    @Json(name = "gift_emoji") val giftEmoji: String,
    @Json(name = "gift_price") val giftPrice: Float,
    @Json(name = "created_at") val createdAt: String,
    @Json(name = "sender_username") val senderUsername: String? = null,
    @Json(name = "sender_display_name") val senderDisplayName: String? = null,
    @Json(name = "rarity") val rarity: String? = null,
    @Json(name = "reroll_count") val rerollCount: Int? = null
)
