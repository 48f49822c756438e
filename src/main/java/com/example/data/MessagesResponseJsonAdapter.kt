/*
 * Converts MessagesResponse to and from JSON with the keys success, messages and max_read_id,
 * using the same mask scheme as the Message adapter. fromJson requires success and records in an
 * Int mask whether messages and max_read_id appeared. It then calls either the primary constructor
 * or a cached Kotlin default-argument constructor, so absent keys take their declared defaults.
 * Each list element is converted by whatever adapter the Moshi instance provides for Message.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MessagesResponseJsonAdapter(moshi: Moshi) : JsonAdapter<MessagesResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("success", "messages", "max_read_id")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "success")
    private val listOfMessageAdapter: JsonAdapter<List<Message>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, Message::class.java),
        emptySet(), "messages"
    )
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "maxReadId")

    @Volatile
    private var constructorRef: Constructor<MessagesResponse>? = null

    override fun fromJson(reader: JsonReader): MessagesResponse {
        reader.beginObject()
        var success: Boolean? = null
        var messages: List<Message>? = null
        var maxReadId: Int? = null
        // Bit 1 stands for messages and bit 2 for max_read_id; success at bit 0 is required and
        // never tracked.
        var mask = -1

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                0 -> { success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success", "success", reader) }
                // 0xFFFFFFFD is 2.inv(), which clears bit 1; an explicit JSON null for messages
                // throws instead of falling back to the empty-list default.
                1 -> { messages = listOfMessageAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messages", "messages", reader); mask = mask and 0xFFFFFFFD.toInt() }
                2 -> { maxReadId = nullableIntAdapter.fromJson(reader); mask = mask and 0xFFFFFFFB.toInt() }
            }
        }
        reader.endObject()

        // Example: with both keys present the mask becomes -1 and 6.inv() = -7. With max_read_id
        // absent it stays -3, so the default-argument constructor supplies its null.
        if (mask == -7) { // 0xFFFFFFF9.toInt() == -7
            // messages!! cannot fail on this path, because bit 1 is cleared only after a non-null
            // list has been read.
            return MessagesResponse(
                success = success ?: throw Util.missingProperty("success", "success", reader),
                messages = messages!!,
                maxReadId = maxReadId
            )
        } else {
            var cons = constructorRef
            if (cons == null) {
                cons = MessagesResponse::class.java.getDeclaredConstructor(
                    Boolean::class.javaPrimitiveType,
                    List::class.java,
                    Int::class.javaObjectType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                constructorRef = cons
            }
            // messages is null here when its key was absent; the still-set bit 1 makes the
            // constructor use emptyList() in its place.
            return cons.newInstance(
                success ?: throw Util.missingProperty("success", "success", reader),
                messages,
                maxReadId,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: MessagesResponse?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("success"); booleanAdapter.toJson(writer, value_.success)
        writer.name("messages"); listOfMessageAdapter.toJson(writer, value_.messages)
        writer.name("max_read_id"); nullableIntAdapter.toJson(writer, value_.maxReadId)
        writer.endObject()
    }

    /**
     * Capacity 38 is the length of GeneratedJsonAdapter(MessagesResponse): 20 characters plus 18.
     */
    override fun toString(): String =
        StringBuilder(38).apply { append("GeneratedJsonAdapter(MessagesResponse)") }.toString()
}
