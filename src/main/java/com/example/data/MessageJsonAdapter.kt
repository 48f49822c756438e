/*
 * Converts Message objects to and from JSON objects whose snake_case keys are listed in options.
 * fromJson reads keys in any order into local variables and skips unknown ones. An Int mask
 * records which defaulted properties were seen, while id, chat_id, message_text and created_at
 * must be present and non-null. When every defaulted property appeared, the primary constructor is
 * called directly; otherwise a reflectively found Kotlin default-argument constructor, cached in
 * constructorRef, fills in the absent ones. toJson writes all eighteen properties back under the
 * same keys.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MessageJsonAdapter(moshi: Moshi) : JsonAdapter<Message>() {
    /**
     * selectName returns a position in this list, and the when in fromJson branches on it. Each
     * position also matches the Message constructor parameter whose mask bit that branch clears,
     * so inserting or reordering names means updating both the branches and the bits.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "chat_id", "sender_id", "message_text", "created_at",
        "sender_name", "sender_username", "sender_avatar", "is_system", "sender_tag", "sender_tag_color",
        "is_read", "reply_to_message_id", "reply_to_text", "reply_to_username", "poll_votes", "my_vote",
        "is_pinned"
    )

    /**
     * Shared by id and chatId; fromJson rejects JSON null for both through the elvis throw.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "id")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "senderId")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "rawMessageText")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "senderName")
    /**
     * Reads poll_votes as a Map from String to Int, using the boxed Integer type because generic
     * type arguments cannot be primitive.
     */
    private val nullableMapOfStringIntAdapter: JsonAdapter<Map<String, Int>?> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, Int::class.javaObjectType),
        emptySet(), "pollVotes"
    )

    @Volatile
    private var constructorRef: Constructor<Message>? = null

    override fun fromJson(reader: JsonReader): Message {
        reader.beginObject()
        var id: Int? = null
        var chatId: Int? = null
        var senderId: Int? = null
        var rawMessageText: String? = null
        var createdAt: String? = null
        var senderName: String? = null
        var senderUsername: String? = null
        var senderAvatar: String? = null
        var isSystem: Int? = null
        var senderTag: String? = null
        var senderTagColor: String? = null
        var isRead: Int? = null
        var replyToMessageId: Int? = null
        var rawReplyToText: String? = null
        var replyToUsername: String? = null
        var pollVotes: Map<String, Int>? = null
        var myVote: Int? = null
        var isPinned: Int? = null
        // Starts with all 32 bits set, and bit n stands for constructor parameter n. Each
        // defaulted property clears its bit when its key appears, so a bit still set later means
        // use the default. The required parameters at positions 0, 1, 3 and 4 never clear theirs.
        var mask = -1

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                // A present key holding JSON null throws here for a required property; an absent
                // key instead throws later as a missing property.
                0 -> { id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader) }
                1 -> { chatId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("chatId", "chat_id", reader) }
                // The bit is cleared even when the value is JSON null, so an explicit null is kept
                // rather than replaced by the default. A duplicate key simply overwrites the
                // earlier value.
                2 -> { senderId = nullableIntAdapter.fromJson(reader); mask = mask and 0x00000004.inv() }
                3 -> { rawMessageText = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rawMessageText", "message_text", reader) }
                4 -> { createdAt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt", "created_at", reader) }
                5 -> { senderName = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000020.inv() }
                6 -> { senderUsername = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000040.inv() }
                7 -> { senderAvatar = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000080.inv() }
                8 -> { isSystem = nullableIntAdapter.fromJson(reader); mask = mask and 0x00000100.inv() }
                9 -> { senderTag = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000200.inv() }
                10 -> { senderTagColor = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000400.inv() }
                11 -> { isRead = nullableIntAdapter.fromJson(reader); mask = mask and 0x00000800.inv() }
                12 -> { replyToMessageId = nullableIntAdapter.fromJson(reader); mask = mask and 0x00001000.inv() }
                13 -> { rawReplyToText = nullableStringAdapter.fromJson(reader); mask = mask and 0x00002000.inv() }
                14 -> { replyToUsername = nullableStringAdapter.fromJson(reader); mask = mask and 0x00004000.inv() }
                15 -> { pollVotes = nullableMapOfStringIntAdapter.fromJson(reader); mask = mask and 0x00008000.inv() }
                16 -> { myVote = nullableIntAdapter.fromJson(reader); mask = mask and 0x00010000.inv() }
                17 -> { isPinned = nullableIntAdapter.fromJson(reader); mask = mask and 0x00020000.inv() }
            }
        }
        reader.endObject()

        // Example: an object holding only the four required keys plus sender_id clears just bit 2,
        // giving -1 and 4.inv() = -5. That differs from -262117, so the default-argument path runs
        // and the other defaulted parameters take their defaults.
        if (mask == -262117) { // 0x0003FFE4.inv(): every defaulted property was present
            return Message(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                chatId = chatId ?: throw Util.missingProperty("chatId", "chat_id", reader),
                senderId = senderId,
                rawMessageText = rawMessageText ?: throw Util.missingProperty("rawMessageText", "message_text", reader),
                createdAt = createdAt ?: throw Util.missingProperty("createdAt", "created_at", reader),
                senderName = senderName,
                senderUsername = senderUsername,
                senderAvatar = senderAvatar,
                isSystem = isSystem,
                senderTag = senderTag,
                senderTagColor = senderTagColor,
                isRead = isRead,
                replyToMessageId = replyToMessageId,
                rawReplyToText = rawReplyToText,
                replyToUsername = replyToUsername,
                pollVotes = pollVotes,
                myVote = myVote,
                isPinned = isPinned
            )
        } else {
            var cons = constructorRef
            if (cons == null) {
                // Parameter types follow Message's eighteen properties in order, then the
                // primitive int mask and the marker type Kotlin adds to default-argument
                // constructors; any change to Message's constructor must be mirrored here.
                cons = Message::class.java.getDeclaredConstructor(
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaObjectType,
                    String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
                    Int::class.javaObjectType, String::class.java, String::class.java, Int::class.javaObjectType,
                    Int::class.javaObjectType, String::class.java, String::class.java, Map::class.java,
                    Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                constructorRef = cons
            }
            // Passes the mask and a null marker. The constructor substitutes the default for each
            // parameter whose bit is still set, so the null placeholders in those positions are
            // ignored.
            return cons.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                chatId ?: throw Util.missingProperty("chatId", "chat_id", reader),
                senderId,
                rawMessageText ?: throw Util.missingProperty("rawMessageText", "message_text", reader),
                createdAt ?: throw Util.missingProperty("createdAt", "created_at", reader),
                senderName, senderUsername, senderAvatar, isSystem, senderTag, senderTagColor, isRead,
                replyToMessageId, rawReplyToText, replyToUsername, pollVotes, myVote, isPinned,
                mask, null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Message?) {
        // A plain adapter rejects null; wrapping it with nullSafe() writes JSON null instead.
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        // Writes all eighteen keys in a fixed order; whether keys with null values appear depends
        // on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("id"); intAdapter.toJson(writer, value_.id)
        writer.name("chat_id"); intAdapter.toJson(writer, value_.chatId)
        writer.name("sender_id"); nullableIntAdapter.toJson(writer, value_.senderId)
        writer.name("message_text"); stringAdapter.toJson(writer, value_.rawMessageText)
        writer.name("created_at"); stringAdapter.toJson(writer, value_.createdAt)
        writer.name("sender_name"); nullableStringAdapter.toJson(writer, value_.senderName)
        writer.name("sender_username"); nullableStringAdapter.toJson(writer, value_.senderUsername)
        writer.name("sender_avatar"); nullableStringAdapter.toJson(writer, value_.senderAvatar)
        writer.name("is_system"); nullableIntAdapter.toJson(writer, value_.isSystem)
        writer.name("sender_tag"); nullableStringAdapter.toJson(writer, value_.senderTag)
        writer.name("sender_tag_color"); nullableStringAdapter.toJson(writer, value_.senderTagColor)
        writer.name("is_read"); nullableIntAdapter.toJson(writer, value_.isRead)
        writer.name("reply_to_message_id"); nullableIntAdapter.toJson(writer, value_.replyToMessageId)
        writer.name("reply_to_text"); nullableStringAdapter.toJson(writer, value_.rawReplyToText)
        writer.name("reply_to_username"); nullableStringAdapter.toJson(writer, value_.replyToUsername)
        writer.name("poll_votes"); nullableMapOfStringIntAdapter.toJson(writer, value_.pollVotes)
        writer.name("my_vote"); nullableIntAdapter.toJson(writer, value_.myVote)
        writer.name("is_pinned"); nullableIntAdapter.toJson(writer, value_.isPinned)
        writer.endObject()
    }

    /**
     * Capacity 29 equals the text's length: 20 characters for GeneratedJsonAdapter plus 9 for
     * (Message).
     */
    override fun toString(): String =
        StringBuilder(29).apply { append("GeneratedJsonAdapter(Message)") }.toString()
}
