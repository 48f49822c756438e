/*
 * Reply shape for the auth, profile and avatar-upload calls. Moshi's generated adapter fails when
 * success is missing, while every other field defaults to null when absent.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthResponse(
    @Json(name = "success") val success: Boolean,
    @Json(name = "message") val message: String? = null,
    @Json(name = "user") val user: User? = null,
    @Json(name = "two_factor_required") val twoFactorRequired: Boolean? = null,
    @Json(name = "verification_required") val verificationRequired: Boolean? = null,
    @Json(name = "avatar_url") val avatarUrl: String? = null
)
