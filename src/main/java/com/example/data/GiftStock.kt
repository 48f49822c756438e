/*
 * Two optional counts; each stays null when its key is missing or null.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GiftStock(
    @Json(name = "left") val left: Int?,
    @Json(name = "sent_by_me") val sentByMe: Int?
)
