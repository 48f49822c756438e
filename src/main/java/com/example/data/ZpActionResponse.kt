/*
 * Holds the decoded body of an action response: one required success flag plus optional point
 * totals, cooldowns, remaining counts, game results, a gift catalog and a stock map keyed by
 * string. Every property except success defaults to null, so each endpoint can send only the keys
 * it uses.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ZpActionResponse(
    @Json(name = "success") val success: Boolean,
    @Json(name = "message") val message: String? = null,
    @Json(name = "earned") val earned: Float? = null,
    @Json(name = "zen_points") val zenPoints: Float? = null,
    @Json(name = "cooldown_active") val cooldownActive: Boolean? = null,
    @Json(name = "gift_id") val giftId: Int? = null,
    @Json(name = "cashback") val cashback: Float? = null,
    @Json(name = "status") val status: String? = null,

    @Json(name = "wheel_cooldown") val wheelCooldown: Int? = null,
    @Json(name = "even_odd_left") val evenOddLeft: Int? = null,
    @Json(name = "even_odd_cooldown") val evenOddCooldown: Int? = null,
    @Json(name = "fast_math_left") val fastMathLeft: Int? = null,
    @Json(name = "fast_math_cooldown") val fastMathCooldown: Int? = null,
    @Json(name = "win_value") val winValue: Float? = null,
    @Json(name = "sector_index") val sectorIndex: Int? = null,
    @Json(name = "dice") val dice: Int? = null,
    @Json(name = "won") val won: Boolean? = null,
    @Json(name = "ghost_left") val ghostLeft: Int? = null,
    @Json(name = "beach_left") val beachLeft: Int? = null,
    @Json(name = "ghost_sent_by_me") val ghostSentByMe: Int? = null,
    @Json(name = "beach_sent_by_me") val beachSentByMe: Int? = null,
    @Json(name = "starfall_left") val starfallLeft: Int? = null,
    @Json(name = "starfall_sent_by_me") val starfallSentByMe: Int? = null,
    @Json(name = "gifts_catalog") val giftsCatalog: List<CatalogGift>? = null,
    @Json(name = "stocks") val stocks: Map<String, GiftStock>? = null
)
