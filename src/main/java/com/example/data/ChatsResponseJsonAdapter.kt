/*
 * Reads and writes ChatsResponse JSON with Moshi, requiring success and letting chats fall back to
 * its default when the key is missing. fromJson collects both keys, then calls the constructor
 * directly if chats was read, or otherwise a cached reflective defaults constructor with a bit
 * mask; toJson always writes both keys.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ChatsResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ChatsResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "success",
        "chats",
    )

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "success")
    /**
     * Types.newParameterizedType builds List<Chat>, so Moshi resolves an element adapter for Chat
     * instead of an untyped list.
     */
    private val listOfChatAdapter: JsonAdapter<List<Chat>> = moshi.adapter(Types.newParameterizedType(List::class.java, Chat::class.java), emptySet(), "chats")

    @Volatile
    private var constructorRef: Constructor<ChatsResponse>? = null

    override fun fromJson(reader: JsonReader): ChatsResponse {
        var success: Boolean? = null
        var chats: List<Chat>? = null
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    val v = booleanAdapter.fromJson(reader)
                    if (v == null) throw Util.unexpectedNull("success", "success", reader)
                    success = v
                }
                1 -> {
                    val v = listOfChatAdapter.fromJson(reader)
                    // An explicit null for chats is rejected instead of being treated as empty;
                    // only a missing key gets the default.
                    if (v == null) throw Util.unexpectedNull("chats", "chats", reader)
                    chats = v
                    // -3 is -1 with bit 1, the position of chats, cleared; bit 0 for success stays
                    // set.
                    mask0 = -3
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        val instance: ChatsResponse
        // "chats" was present, so no default value is needed
        if (mask0 == -3) {
            if (success == null) throw Util.missingProperty("success", "success", reader)
            instance = ChatsResponse(
                success = success,
                chats = chats as List<Chat>,
            )
        } else {
            // For example, {"success":true} leaves mask0 at -1 and chats null, so this constructor
            // applies the emptyList default declared in ChatsResponse.
            val localConstructor: Constructor<ChatsResponse> = this.constructorRef
                ?: ChatsResponse::class.java.getDeclaredConstructor(
                    Boolean::class.javaPrimitiveType,
                    List::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }

            if (success == null) throw Util.missingProperty("success", "success", reader)
            instance = localConstructor.newInstance(
                success,
                chats,
                mask0,
                null,
            )
        }

        return instance
    }

    override fun toJson(writer: JsonWriter, value: ChatsResponse?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.",
            )
        }

        writer.beginObject()
        writer.name("success")
        booleanAdapter.toJson(writer, value.success)

        writer.name("chats")
        listOfChatAdapter.toJson(writer, value.chats)

        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ChatsResponse)"
    }
}
