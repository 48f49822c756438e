/*
 * Catalog gift record; all seven properties are required, and each @Json annotation names the
 * snake_case JSON key Moshi maps it to.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CatalogGift(
    @Json(name = "gift_code") val giftCode: String,
    @Json(name = "name") val name: String,
    @Json(name = "emoji") val emoji: String,
    @Json(name = "price") val price: Float,
    @Json(name = "is_limited") val isLimited: Int,
    @Json(name = "limit_count") val limitCount: Int,
    @Json(name = "user_limit") val userLimit: Int
)
