/*
 * Holds a success flag and an optional message, and Moshi generates its JSON adapter.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BaseResponse(
    @Json(name = "success") val success: Boolean,
    @Json(name = "message") val message: String? = null
)
