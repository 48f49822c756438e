/*
 * Holds the server's reply to a photo upload, with the uploaded photo URL when present.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhotoUploadResponse(
    @Json(name = "success") val success: Boolean,
    @Json(name = "message") val message: String? = null,
    @Json(name = "photo_url") val photoUrl: String? = null
)
