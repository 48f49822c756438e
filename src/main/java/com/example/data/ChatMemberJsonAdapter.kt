/*
 * Converts between JSON objects and ChatMember values with Moshi, mapping snake_case keys such as
 * display_name to the model's properties. fromJson collects keys in any order into locals, then
 * either calls the Kotlin constructor directly or, when any of custom_tag, custom_tag_color,
 * can_send_photos or mute_until was absent, calls a cached reflective constructor that takes a bit
 * mask of absent fields. toJson writes all ten keys in a fixed order using the same adapters,
 * which are created once per adapter instance.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ChatMemberJsonAdapter(moshi: Moshi) : JsonAdapter<ChatMember>() {

    /**
     * The key order fixes the indexes selectName returns, from 0 for id to 9 for mute_until, and
     * the when branches in fromJson depend on it; a key not listed yields -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "username",
        "display_name",
        "avatar_url",
        "bio",
        "role",
        "custom_tag",
        "custom_tag_color",
        "can_send_photos",
        "mute_until",
    )

    /**
     * The last argument is only the property name Moshi reports in errors, so the stringAdapter
     * labelled username also serves display_name and role; the nullable adapters use
     * javaObjectType to get the boxed Integer and Long types.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "username")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "avatarUrl")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "canSendPhotos")

    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "muteUntil")

    @Volatile
    private var constructorRef: Constructor<ChatMember>? = null

    override fun fromJson(reader: JsonReader): ChatMember {
        var id: Int? = null
        var username: String? = null
        var displayName: String? = null
        var avatarUrl: String? = null
        var bio: String? = null
        var role: String? = null
        var customTag: String? = null
        var customTagColor: String? = null
        var canSendPhotos: Int? = null
        var muteUntil: Long? = null
        // Starts with every bit set; reading custom_tag, custom_tag_color, can_send_photos or
        // mute_until clears bit 6, 7, 8 or 9, which are those parameters' positions, and a bit
        // left set asks the defaults constructor for that parameter's default.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    val v = intAdapter.fromJson(reader)
                    // An explicit JSON null in a required field fails here with unexpectedNull,
                    // while an absent key is caught only after the loop with missingProperty.
                    if (v == null) throw Util.unexpectedNull("id", "id", reader)
                    id = v
                }
                1 -> {
                    val v = stringAdapter.fromJson(reader)
                    if (v == null) throw Util.unexpectedNull("username", "username", reader)
                    username = v
                }
                2 -> {
                    val v = stringAdapter.fromJson(reader)
                    if (v == null) throw Util.unexpectedNull("displayName", "display_name", reader)
                    displayName = v
                }
                3 -> {
                    avatarUrl = nullableStringAdapter.fromJson(reader)
                }
                4 -> {
                    bio = nullableStringAdapter.fromJson(reader)
                }
                5 -> {
                    val v = stringAdapter.fromJson(reader)
                    if (v == null) throw Util.unexpectedNull("role", "role", reader)
                    role = v
                }
                6 -> {
                    customTag = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the value read is null, so an explicit null is
                    // passed on instead of being replaced by the default.
                    mask0 = mask0 and (0x40).inv()
                }
                7 -> {
                    customTagColor = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (0x80).inv()
                }
                8 -> {
                    canSendPhotos = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (0x100).inv()
                }
                9 -> {
                    muteUntil = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and (0x200).inv()
                }
                -1 -> {
                    // Unknown keys are dropped together with their whole value, nested objects
                    // included.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        val instance: ChatMember
        // All fields with default values were present in the JSON
        if (mask0 == -961) {
            if (id == null) throw Util.missingProperty("id", "id", reader)
            if (username == null) throw Util.missingProperty("username", "username", reader)
            if (displayName == null) throw Util.missingProperty("displayName", "display_name", reader)
            if (role == null) throw Util.missingProperty("role", "role", reader)

            instance = ChatMember(
                id = id,
                username = username,
                displayName = displayName,
                avatarUrl = avatarUrl,
                bio = bio,
                role = role,
                customTag = customTag,
                customTagColor = customTagColor,
                canSendPhotos = canSendPhotos,
                muteUntil = muteUntil,
            )
        } else {
            // The ten property types are followed by the Int mask and the marker type, and this
            // list must match the constructor Kotlin generates for ChatMember's defaults, or
            // getDeclaredConstructor throws NoSuchMethodException.
            val localConstructor: Constructor<ChatMember> = this.constructorRef
                ?: ChatMember::class.java.getDeclaredConstructor(
                    Int::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaObjectType,
                    Long::class.javaObjectType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }

            if (id == null) throw Util.missingProperty("id", "id", reader)
            if (username == null) throw Util.missingProperty("username", "username", reader)
            if (displayName == null) throw Util.missingProperty("displayName", "display_name", reader)
            if (role == null) throw Util.missingProperty("role", "role", reader)

            // The trailing null fills the marker slot, and mask0 picks which arguments are
            // replaced by their defaults.
            instance = localConstructor.newInstance(
                id,
                username,
                displayName,
                avatarUrl,
                bio,
                role,
                customTag,
                customTagColor,
                canSendPhotos,
                muteUntil,
                mask0,
                null,
            )
        }

        return instance
    }

    /**
     * A null ChatMember is rejected, so callers who need null must wrap the adapter with
     * nullSafe(); how a null nullable field is written depends on the writer's settings.
     */
    override fun toJson(writer: JsonWriter, value: ChatMember?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.",
            )
        }

        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value.id)

        writer.name("username")
        stringAdapter.toJson(writer, value.username)

        writer.name("display_name")
        stringAdapter.toJson(writer, value.displayName)

        writer.name("avatar_url")
        nullableStringAdapter.toJson(writer, value.avatarUrl)

        writer.name("bio")
        nullableStringAdapter.toJson(writer, value.bio)

        writer.name("role")
        stringAdapter.toJson(writer, value.role)

        writer.name("custom_tag")
        nullableStringAdapter.toJson(writer, value.customTag)

        writer.name("custom_tag_color")
        nullableStringAdapter.toJson(writer, value.customTagColor)

        writer.name("can_send_photos")
        nullableIntAdapter.toJson(writer, value.canSendPhotos)

        writer.name("mute_until")
        nullableLongAdapter.toJson(writer, value.muteUntil)

        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ChatMember)"
    }
}
