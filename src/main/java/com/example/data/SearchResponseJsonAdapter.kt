/*
 * Converts between JSON objects and SearchResponse, reading the keys success, users and chats
 * through delegate adapters for Boolean and the two element lists. fromJson tracks in a bit mask
 * which list keys appeared. Once the object ends, it either calls the constructor directly or uses
 * a cached reflective constructor that lets absent lists take their defaults. toJson writes all
 * three keys in fixed order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SearchResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SearchResponse>() {

    /**
     * Filled on the first use of the defaults path and reused after that; volatile publishes it
     * across threads.
     */
    @Volatile
    private var constructorRef: Constructor<SearchResponse>? = null

    private val options: JsonReader.Options = JsonReader.Options.of(
        "success",
        "users",
        "chats"
    )

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "success")
    private val listOfUserAdapter: JsonAdapter<List<User>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, User::class.java),
        emptySet(),
        "users"
    )
    private val listOfChatAdapter: JsonAdapter<List<Chat>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, Chat::class.java),
        emptySet(),
        "chats"
    )

    override fun toString(): String = "GeneratedJsonAdapter(SearchResponse)"

    override fun fromJson(reader: JsonReader): SearchResponse {
        var success: Boolean? = null
        var users: List<User>? = null
        var chats: List<Chat>? = null
        // Bits still set tell the synthetic constructor which parameters take their defaults
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // Unlike the lists, success has no default and clears no mask bit, so it must
                    // be present and non-null.
                    success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success", "success", reader)
                }
                1 -> {
                    // A JSON null for users or chats throws rather than falling back to the
                    // empty-list default, which applies only when the key is absent.
                    users = listOfUserAdapter.fromJson(reader) ?: throw Util.unexpectedNull("users", "users", reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    chats = listOfChatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("chats", "chats", reader)
                    mask = mask and 4.inv()
                }
                -1 -> {
                    // Unknown keys are skipped, name and value alike, so extra fields are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -7 is -1 with bits 2 and 4 cleared, so both lists were read and the !! cannot fail.
        // Example: JSON with only success leaves -1, and the reflective path gives both lists
        // their empty defaults.
        return if (mask == -7) {
            SearchResponse(
                success ?: throw Util.missingProperty("success", "success", reader),
                users!!,
                chats!!
            )
        } else {
            val constructor = constructorRef ?: SearchResponse::class.java.getDeclaredConstructor(
                Boolean::class.java,
                List::class.java,
                List::class.java,
                Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }

            constructor.newInstance(
                success ?: throw Util.missingProperty("success", "success", reader),
                users,
                chats,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: SearchResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("success")
        booleanAdapter.toJson(writer, value_.success)
        writer.name("users")
        listOfUserAdapter.toJson(writer, value_.users)
        writer.name("chats")
        listOfChatAdapter.toJson(writer, value_.chats)
        writer.endObject()
    }
}
