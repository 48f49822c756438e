/*
 * Converts User values to and from JSON objects with Moshi. Per-type delegate adapters are
 * resolved once in the constructor and shared by every call. Reading matches each incoming key
 * against a fixed option table, fills local variables and builds the User only after the object
 * closes. Writing emits all sixteen keys in one fixed order through the same delegates.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class UserJsonAdapter(moshi: Moshi) : JsonAdapter<User>() {

    /**
     * The index of each name here is the number fromJson switches on, so reordering, inserting or
     * removing an entry also shifts every branch after it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "username",
        "display_name",
        "bio",
        "avatar_url",
        "email",
        "two_factor_enabled",
        "custom_tag",
        "custom_tag_color",
        "is_frozen",
        "is_photo_banned",
        "photo_ban_until",
        "last_seen",
        "zen_points",
        "hide_gifts",
        "gifts"
    )

    /**
     * The last argument of each lookup names a property and is used only in error messages; one
     * string adapter serves both username and display_name, and one nullable one serves every
     * optional text field.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "username")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "bio")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "twoFactorEnabled")
    private val nullableFloatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType, emptySet(), "zenPoints")
    private val nullableListOfGiftAdapter: JsonAdapter<List<Gift>?> = moshi.adapter(Types.newParameterizedType(List::class.java, Gift::class.java), emptySet(), "gifts")

    override fun toString(): String = "GeneratedJsonAdapter(User)"

    /**
     * For example, {"id":5,"username":"a","display_name":"A","extra":1} selects 0, 1, 2 and then
     * -1, skips "extra", and yields User(5, "a", "A") with every optional property null.
     */
    override fun fromJson(reader: JsonReader): User? {
        var id: Int? = null
        var username: String? = null
        var displayName: String? = null
        var bio: String? = null
        var avatarUrl: String? = null
        var email: String? = null
        var twoFactorEnabled: Int? = null
        var customTag: String? = null
        var customTagColor: String? = null
        var isFrozen: Int? = null
        var isPhotoBanned: Int? = null
        var photoBanUntil: String? = null
        var lastSeen: String? = null
        var zenPoints: Float? = null
        var hideGifts: Int? = null
        var gifts: List<Gift>? = null

        // All locals start null so that a missing required key can be told apart after the loop,
        // and if a key repeats the later value overwrites the earlier one.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // The three required keys reject an explicit JSON null with an exception instead
                // of storing it.
                0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username", "username", reader)
                2 -> displayName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("displayName", "display_name", reader)
                3 -> bio = nullableStringAdapter.fromJson(reader)
                4 -> avatarUrl = nullableStringAdapter.fromJson(reader)
                5 -> email = nullableStringAdapter.fromJson(reader)
                6 -> twoFactorEnabled = nullableIntAdapter.fromJson(reader)
                7 -> customTag = nullableStringAdapter.fromJson(reader)
                8 -> customTagColor = nullableStringAdapter.fromJson(reader)
                9 -> isFrozen = nullableIntAdapter.fromJson(reader)
                10 -> isPhotoBanned = nullableIntAdapter.fromJson(reader)
                11 -> photoBanUntil = nullableStringAdapter.fromJson(reader)
                12 -> lastSeen = nullableStringAdapter.fromJson(reader)
                13 -> zenPoints = nullableFloatAdapter.fromJson(reader)
                14 -> hideGifts = nullableIntAdapter.fromJson(reader)
                15 -> gifts = nullableListOfGiftAdapter.fromJson(reader)
                -1 -> {
                    // Keys not in the option table are dropped along with their whole value,
                    // nested objects included, so extra server fields don't break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Required properties that never appeared raise a missing-property error here, once the
        // whole object has been read, while absent optional ones pass through as null.
        return User(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            username = username ?: throw Util.missingProperty("username", "username", reader),
            displayName = displayName ?: throw Util.missingProperty("displayName", "display_name", reader),
            bio = bio,
            avatarUrl = avatarUrl,
            email = email,
            twoFactorEnabled = twoFactorEnabled,
            customTag = customTag,
            customTagColor = customTagColor,
            isFrozen = isFrozen,
            isPhotoBanned = isPhotoBanned,
            photoBanUntil = photoBanUntil,
            lastSeen = lastSeen,
            zenPoints = zenPoints,
            hideGifts = hideGifts,
            gifts = gifts
        )
    }

    /**
     * A null User is refused outright, so callers that may hold null need the nullSafe() wrapper.
     */
    override fun toJson(writer: JsonWriter, value_: User?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("username")
        stringAdapter.toJson(writer, value_.username)
        writer.name("display_name")
        stringAdapter.toJson(writer, value_.displayName)
        // Null optional fields go through the nullable delegates, and the writer's serializeNulls
        // setting decides whether each is written as a JSON null or left out.
        writer.name("bio")
        nullableStringAdapter.toJson(writer, value_.bio)
        writer.name("avatar_url")
        nullableStringAdapter.toJson(writer, value_.avatarUrl)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.name("two_factor_enabled")
        nullableIntAdapter.toJson(writer, value_.twoFactorEnabled)
        writer.name("custom_tag")
        nullableStringAdapter.toJson(writer, value_.customTag)
        writer.name("custom_tag_color")
        nullableStringAdapter.toJson(writer, value_.customTagColor)
        writer.name("is_frozen")
        nullableIntAdapter.toJson(writer, value_.isFrozen)
        writer.name("is_photo_banned")
        nullableIntAdapter.toJson(writer, value_.isPhotoBanned)
        writer.name("photo_ban_until")
        nullableStringAdapter.toJson(writer, value_.photoBanUntil)
        writer.name("last_seen")
        nullableStringAdapter.toJson(writer, value_.lastSeen)
        writer.name("zen_points")
        nullableFloatAdapter.toJson(writer, value_.zenPoints)
        writer.name("hide_gifts")
        nullableIntAdapter.toJson(writer, value_.hideGifts)
        // The gift list is written by the parameterized List<Gift> adapter resolved in the
        // constructor, which hands each element to Moshi's adapter for Gift.
        writer.name("gifts")
        nullableListOfGiftAdapter.toJson(writer, value_.gifts)
        writer.endObject()
    }
}
