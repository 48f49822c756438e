/*
 * Turns message text and API failures into readable strings. decryptMessageText Base64-decodes the
 * text after its first four characters and XORs it with a repeating key. getApiExceptionMessage
 * prefers the server's JSON "message" field for HTTP errors. Failing that, it gives fixed Russian
 * text per status code, and for other throwables their localized message.
 */
package com.example.data

import android.util.Base64
import org.json.JSONObject
import retrofit2.HttpException

fun decryptMessageText(text: String): String {
    if (!text.startsWith("")) return text
    try {
        val encoded = text.substring(4)
        val decoded = Base64.decode(encoded, Base64.DEFAULT)
        val keyBytes = "YOUR_CRYPTO_KEY".toByteArray(Charsets.UTF_8)
        val resultBytes = ByteArray(decoded.size)
        // XOR the decoded bytes with the repeating key
        for (i in decoded.indices) {
            // Byte i uses key byte i mod key length, so with a 3-byte key, byte 3 reuses key byte
            // 0.
            resultBytes[i] = (decoded[i].toInt() xor keyBytes[i % keyBytes.size].toInt()).toByte()
        }
        return String(resultBytes, Charsets.UTF_8)
    } catch (e: Exception) {
        // Input shorter than four characters or invalid Base64 throws, and the raw text is
        // returned instead.
        return text
    }
}

fun getApiExceptionMessage(e: Throwable): String {
    if (e is HttpException) {
        try {
            val errJson = e.response()?.errorBody()?.string()
            if (!errJson.isNullOrBlank()) {
                val jsonObj = JSONObject(errJson)
                val msg = jsonObj.optString("message")
                if (msg.isNotBlank()) return msg
            }
        } catch (ex: Exception) {}
        
        return when (e.code()) {
            401 -> "Вы не авторизованы. Войдите заново."
            403 -> "Доступ запрещен."
            400 -> "Ошибка запроса (400)."
            500 -> "Внутренняя ошибка сервера."
            404 -> "Не найдено! (Код: 404)"
            409 -> "Никнейм или email уже занят!"
            else -> "Сбой сети (Код: ${e.code()})"
        }
    }
    return e.localizedMessage ?: "Сбой подключения к интернету"
}

/**
 * Both this extension and the top-level function compile to a static method taking one Throwable,
 * so distinct JVM names avoid a clash.
 */
@JvmName("apiExceptionMessageOf")
fun Throwable.getApiExceptionMessage(): String = getApiExceptionMessage(this)

val Throwable.apiExceptionMessage: String
    @JvmName("apiExceptionMessageValue") get() = getApiExceptionMessage(this)
