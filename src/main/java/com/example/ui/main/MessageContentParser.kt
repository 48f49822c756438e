package com.example.ui.main

/**
 * Splits a message text into its tags: an optional REPLY_TO[id:…,author:…,text:…] or
 * FORWARDED_FROM[author:…] prefix, then an optional PHOTO_MSG[url]. Each tag also comes in the
 * ⚡…]⚡ form, which ends at "]⚡" instead of the first "]". What is left is the clean text.
 */
fun parseMessageContent(text: String): ParsedMessageContent {
    var rest = text.trim()
    var replyId: Int? = null
    var replyAuthor: String? = null
    var replyText: String? = null
    var forwardedAuthor: String? = null
    var photoUrl: String? = null

    takeTag(rest, "REPLY_TO")?.let { (body, after) ->
        val authorAt = body.indexOf(",author:")
        val textAt = body.indexOf(",text:")
        if (body.startsWith("id:") && authorAt != -1 && textAt > authorAt) {
            replyId = body.substring(3, authorAt).trim().toIntOrNull()
            replyAuthor = body.substring(authorAt + 8, textAt)
            replyText = body.substring(textAt + 6)
            rest = after
        }
    }
    takeTag(rest, "FORWARDED_FROM")?.let { (body, after) ->
        if (body.startsWith("author:")) {
            forwardedAuthor = body.removePrefix("author:")
            rest = after
        }
    }
    takeTag(rest, "PHOTO_MSG")?.let { (body, after) ->
        photoUrl = body
        rest = after
    }
    return ParsedMessageContent(replyId, replyAuthor, replyText, forwardedAuthor, rest, photoUrl)
}

// Returns the tag's inside and the text after it, or null when the text does not open with a
// complete tag of that name.
private fun takeTag(text: String, name: String): Pair<String, String>? {
    val lightning = text.startsWith("⚡$name[")
    if (!lightning && !text.startsWith("$name[")) return null
    val open = text.indexOf('[') + 1
    val close = if (lightning) text.indexOf("]⚡", open) else text.indexOf(']', open)
    if (close == -1) return null
    return text.substring(open, close) to text.substring(close + if (lightning) 2 else 1).trim()
}

/**
 * One line for a chat row, wording tags as the notifications do: a photo, a gift, or the text
 * of a reply or forward.
 */
fun messagePreview(text: String): String {
    val parsed = parseMessageContent(text)
    return when {
        parsed.cleanText.startsWith("GIFT_MSG[") -> "🎁 Подарок"
        parsed.photoUrl != null && parsed.cleanText.isEmpty() -> "📷 Фотография"
        else -> parsed.cleanText
    }
}
