/*
 * Moshi-parsed reply with a success flag and a members list that is empty when the key is absent.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MembersResponse(
    @Json(name = "success") val success: Boolean,
    @Json(name = "members") val members: List<ChatMember> = emptyList()
)
