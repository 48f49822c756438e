/*
 * Converts Chat objects to and from JSON objects with snake_case keys, using Moshi's streaming
 * reader and writer. Reading walks the object once, matches each key against a fixed name table
 * and hands each value to a shared adapter for its type. It then builds Chat through its primary
 * constructor, or, when some defaulted fields were absent, through Kotlin's synthetic defaults
 * constructor, found by reflection and cached. Writing emits all nineteen keys in table order. The
 * name table, the when branches, the mask bits and the constructor argument order must all stay
 * aligned.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * The delegate adapters are obtained once from the given Moshi when the adapter is built, so
 * building fails early if any delegate type cannot be adapted.
 */
class ChatJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Chat>() {
    /**
     * Position in this list is the index selectName returns, so entry i must match branch i in
     * fromJson and, for entries 8 to 18, bit i in mask0; reordering or inserting a name shifts
     * every later field.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "type", "username", "title", "description", "creator_id", "members_count",
        "my_role", "last_message", "last_message_sender", "last_message_time", "avatar_url",
        "opponent", "is_private", "can_send_photos", "is_pinned", "signatures_enabled",
        "is_member", "mute_until"
    )

    /**
     * One adapter per Kotlin type is reused for every key of that type; the last argument is a
     * label, which is why the String adapter labelled "type" also reads title.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(
        Int::class.javaPrimitiveType!!,
        emptySet(),
        "id"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java,
        emptySet(),
        "type"
    )

    /**
     * Shared by username, description, my_role, last_message, last_message_sender,
     * last_message_time and avatar_url; JSON null passes through as null instead of throwing.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(
        String::class.java,
        emptySet(),
        "username"
    )

    private val nullableUserAdapter: JsonAdapter<User?> = moshi.adapter<User?>(
        User::class.java,
        emptySet(),
        "opponent"
    )

    /**
     * Boxed Int type so a JSON null can be stored; is_private, can_send_photos, is_pinned and
     * signatures_enabled all go through it.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(
        Int::class.javaObjectType,
        emptySet(),
        "isPrivate"
    )

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter<Boolean?>(
        Boolean::class.javaObjectType,
        emptySet(),
        "isMember"
    )

    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter<Long?>(
        Long::class.javaObjectType,
        emptySet(),
        "muteUntil"
    )

    @Volatile
    private var constructorRef: Constructor<Chat>? = null

    /**
     * Capacity 26 is the exact length of "GeneratedJsonAdapter(Chat)": 21 + 4 + 1 characters.
     */
    override fun toString(): String = buildString(26) {
        append("GeneratedJsonAdapter(").append("Chat").append(')')
    }

    /**
     * If a key appears twice, the last value wins, and unknown keys are skipped. A null or absent
     * required field (id, type, title, creator_id, members_count) throws. Chat is built only after
     * endObject.
     */
    @Suppress("UNCHECKED_CAST")
    override fun fromJson(reader: JsonReader): Chat {
        // Locals start as null so an unseen key is distinguishable from a value; for username,
        // description and my_role an absent key and an explicit null both end as null.
        var id: Int? = null
        var type: String? = null
        var username: String? = null
        var title: String? = null
        var description: String? = null
        var creatorId: Int? = null
        var membersCount: Int? = null
        var myRole: String? = null
        var rawLastMessage: String? = null
        var lastMessageSender: String? = null
        var lastMessageTime: String? = null
        var avatarUrl: String? = null
        var opponent: User? = null
        var isPrivate: Int? = null
        var canSendPhotos: Int? = null
        var isPinned: Int? = null
        var signaturesEnabled: Int? = null
        var isMember: Boolean? = null
        var muteUntil: Long? = null
        // Bit i set means "use the default for constructor parameter i"; starting at -1 marks
        // every parameter as defaulted, and only the branches for keys 8 to 18 clear their bit.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Returns the key's index in options, or -1 for a name not in the table.
            when (reader.selectName(options)) {
                // A JSON null here throws unexpectedNull, which differs from the missingProperty
                // error raised later when the key is absent altogether.
                0 -> {
                    // id (Int)
                    id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    // type (String)
                    type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                }
                2 -> {
                    // username (String?)
                    username = nullableStringAdapter.fromJson(reader)
                }
                3 -> {
                    // title (String)
                    title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title", reader)
                }
                4 -> {
                    // description (String?)
                    description = nullableStringAdapter.fromJson(reader)
                }
                5 -> {
                    // creator_id (Int)
                    creatorId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("creatorId", "creator_id", reader)
                }
                6 -> {
                    // members_count (Int)
                    membersCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("membersCount", "members_count", reader)
                }
                7 -> {
                    // my_role (String?)
                    myRole = nullableStringAdapter.fromJson(reader)
                }
                8 -> {
                    // last_message (String?)
                    rawLastMessage = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the value was JSON null, so an explicit null
                    // replaces the default instead of falling back to it; 0x100 is bit 8, the
                    // parameter index of last_message.
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    // last_message_sender (String?)
                    lastMessageSender = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x200.inv()
                }
                10 -> {
                    // last_message_time (String?)
                    lastMessageTime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x400.inv()
                }
                11 -> {
                    // avatar_url (String?)
                    avatarUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x800.inv()
                }
                12 -> {
                    // opponent (User?)
                    opponent = nullableUserAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1000.inv()
                }
                13 -> {
                    // is_private (Int?)
                    isPrivate = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2000.inv()
                }
                14 -> {
                    // can_send_photos (Int?)
                    canSendPhotos = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4000.inv()
                }
                15 -> {
                    // is_pinned (Int?)
                    isPinned = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8000.inv()
                }
                16 -> {
                    // signatures_enabled (Int?)
                    signaturesEnabled = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10000.inv()
                }
                17 -> {
                    // is_member (Boolean?)
                    isMember = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20000.inv()
                }
                18 -> {
                    // mute_until (Long?)
                    muteUntil = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40000.inv()
                }
                -1 -> {
                    // Unknown name, skip
                    reader.skipName()
                    // The value must be skipped as well, otherwise the next loop pass would try to
                    // read it as a name.
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace before any construction, so a structurally broken object
        // fails without building a Chat.
        reader.endObject()
        // 0xfff800ff has bits 8 to 18 clear and every other bit set, so equality holds only when
        // all eleven defaulted keys appeared; with avatar_url missing, bit 11 stays set, mask0 is
        // 0xfff808ff and the reflective branch runs.
        if (mask0 == 0xfff800ff.toInt()) {
            // Every parameter with a default value was present: call the primary constructor directly
            return Chat(
                id ?: throw Util.missingProperty("id", "id", reader),
                type ?: throw Util.missingProperty("type", "type", reader),
                username,
                title ?: throw Util.missingProperty("title", "title", reader),
                description,
                creatorId ?: throw Util.missingProperty("creatorId", "creator_id", reader),
                membersCount ?: throw Util.missingProperty("membersCount", "members_count", reader),
                myRole,
                rawLastMessage,
                lastMessageSender,
                lastMessageTime,
                avatarUrl,
                opponent,
                isPrivate,
                canSendPhotos,
                isPinned,
                signaturesEnabled,
                isMember,
                muteUntil
            )
        } else {
            // Some defaulted parameters were absent: use the synthetic defaults constructor with the mask
            val constructor = constructorRef ?: Chat::class.java.getDeclaredConstructor(
                Int::class.javaPrimitiveType, // id
                String::class.java, // type
                String::class.java, // username
                String::class.java, // title
                String::class.java, // description
                Int::class.javaPrimitiveType, // creatorId
                Int::class.javaPrimitiveType, // membersCount
                String::class.java, // myRole
                String::class.java, // rawLastMessage
                String::class.java, // lastMessageSender
                String::class.java, // lastMessageTime
                String::class.java, // avatarUrl
                User::class.java, // opponent
                Int::class.javaObjectType, // isPrivate
                Int::class.javaObjectType, // canSendPhotos
                Int::class.javaObjectType, // isPinned
                Int::class.javaObjectType, // signaturesEnabled
                Boolean::class.javaObjectType, // isMember
                Long::class.javaObjectType, // muteUntil
                Int::class.javaPrimitiveType, // mask0
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { constructorRef = it }
            // Nineteen constructor arguments, then mask0, then the marker slot: 21 in total, in
            // the same order as the parameter types passed to getDeclaredConstructor.
            val args = arrayOfNulls<Any?>(21)
            // Required fields are checked in this branch too, so an absent id throws
            // missingProperty before newInstance is called.
            args[0] = id ?: throw Util.missingProperty("id", "id", reader)
            args[1] = type ?: throw Util.missingProperty("type", "type", reader)
            args[2] = username
            args[3] = title ?: throw Util.missingProperty("title", "title", reader)
            args[4] = description
            args[5] = creatorId ?: throw Util.missingProperty("creatorId", "creator_id", reader)
            args[6] = membersCount ?: throw Util.missingProperty("membersCount", "members_count", reader)
            args[7] = myRole
            args[8] = rawLastMessage
            args[9] = lastMessageSender
            args[10] = lastMessageTime
            args[11] = avatarUrl
            args[12] = opponent
            args[13] = isPrivate
            args[14] = canSendPhotos
            args[15] = isPinned
            args[16] = signaturesEnabled
            args[17] = isMember
            args[18] = muteUntil
            // Tells the defaults constructor which of the preceding slots to ignore in favour of
            // the parameter's default; those slots hold null here and are not used.
            args[19] = mask0
            // The marker parameter only makes the synthetic signature distinct, so null is passed
            // for it.
            args[20] = null
            // Any exception thrown inside Chat's constructor reaches the caller wrapped in
            // InvocationTargetException by reflection.
            return constructor.newInstance(*args)
        }
    }

    /**
     * Emits every property under the same names and in the same order as options; null properties
     * are written or dropped according to the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: Chat?) {
        // The adapter itself rejects a null Chat, so nullable Chat values must go through a
        // nullSafe() wrapper.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("username")
        nullableStringAdapter.toJson(writer, value_.username)
        writer.name("title")
        stringAdapter.toJson(writer, value_.title)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value_.description)
        writer.name("creator_id")
        intAdapter.toJson(writer, value_.creatorId)
        writer.name("members_count")
        intAdapter.toJson(writer, value_.membersCount)
        writer.name("my_role")
        nullableStringAdapter.toJson(writer, value_.myRole)
        writer.name("last_message")
        nullableStringAdapter.toJson(writer, value_.rawLastMessage)
        writer.name("last_message_sender")
        nullableStringAdapter.toJson(writer, value_.lastMessageSender)
        writer.name("last_message_time")
        nullableStringAdapter.toJson(writer, value_.lastMessageTime)
        writer.name("avatar_url")
        nullableStringAdapter.toJson(writer, value_.avatarUrl)
        writer.name("opponent")
        nullableUserAdapter.toJson(writer, value_.opponent)
        writer.name("is_private")
        nullableIntAdapter.toJson(writer, value_.isPrivate)
        writer.name("can_send_photos")
        nullableIntAdapter.toJson(writer, value_.canSendPhotos)
        writer.name("is_pinned")
        nullableIntAdapter.toJson(writer, value_.isPinned)
        writer.name("signatures_enabled")
        nullableIntAdapter.toJson(writer, value_.signaturesEnabled)
        writer.name("is_member")
        nullableBooleanAdapter.toJson(writer, value_.isMember)
        writer.name("mute_until")
        nullableLongAdapter.toJson(writer, value_.muteUntil)
        // Closes the object only after all nineteen name/value pairs, so a failing delegate leaves
        // the writer mid-object.
        writer.endObject()
    }
}
