/*
 * Converts between JSON objects and Gift instances for Moshi. fromJson reads keys in any order
 * into local variables and rejects a null or missing value for any of the six required fields. It
 * also keeps a bit mask of which of the four optional keys appeared. When all four appeared it
 * calls the primary constructor; otherwise it calls Kotlin's default-argument constructor, found
 * by reflection and cached. toJson writes all ten keys in a fixed order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/**
 * JSON adapter for [Gift].
 *
 * Default value constants:
 * - `sender_username`: null
 * - `sender_display_name`: null
 * - `rarity`: null
 * - `reroll_count`: null
 */
public class GiftJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Gift>() {
  /**
   * Each key's position in this list is the number selectName returns, so the order must match the
   * branches in fromJson; a name not in the list yields -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "gift_type", "gift_name",
      "gift_emoji", "gift_price", "created_at", "sender_username", "sender_display_name", "rarity",
      "reroll_count")

  /**
   * The primitive Int adapter serves the required id, while the optional count uses the boxed
   * nullableIntAdapter below.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "id")

  /**
   * Shared by the four required string fields: gift_type, gift_name, gift_emoji and created_at.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "giftType")

  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
      emptySet(), "giftPrice")

  /**
   * Shared by the three optional string fields, where a JSON null is accepted as a value.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "senderUsername")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "rerollCount")

  /**
   * The reflective constructor is looked up lazily on first use, and volatile makes a cached value
   * visible across threads. If two threads race, the lookup simply happens twice.
   */
  @Volatile
  private var constructorRef: Constructor<Gift>? = null

  /**
   * Capacity 26 is the exact length of "GeneratedJsonAdapter(Gift)".
   */
  public override fun toString(): String = buildString(26) {
      append("GeneratedJsonAdapter(").append("Gift").append(')') }

  public override fun fromJson(reader: JsonReader): Gift {
    var id: Int? = null
    var giftType: String? = null
    var giftName: String? = null
    var giftEmoji: String? = null
    var giftPrice: Float? = null
    var createdAt: String? = null
    var senderUsername: String? = null
    var senderDisplayName: String? = null
    var rarity: String? = null
    var rerollCount: Int? = null
    // All bits start set. Bits 6 to 9 match the constructor positions of senderUsername,
    // senderDisplayName, rarity and rerollCount, and a set bit means that parameter takes its
    // default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for a required key fails here with unexpectedNull, while an absent key is
          // caught later by missingProperty.
          id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          giftType = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("giftType", "gift_type", reader)
        }
        2 -> {
          giftName = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("giftName", "gift_name", reader)
        }
        3 -> {
          giftEmoji = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("giftEmoji", "gift_emoji", reader)
        }
        4 -> {
          giftPrice = floatAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("giftPrice", "gift_price", reader)
        }
        5 -> {
          createdAt = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("createdAt", "created_at", reader)
        }
        6 -> {
          // Clear the mask bit so the default is not applied
          senderUsername = nullableStringAdapter.fromJson(reader)
          // 0xffffffbf clears bit 6 (0x40). An explicit JSON null clears it too, so the stored
          // null counts as supplied rather than defaulted.
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          // Clear the mask bit so the default is not applied
          senderDisplayName = nullableStringAdapter.fromJson(reader)
          // 0xffffff7f clears bit 7 (0x80).
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          // Clear the mask bit so the default is not applied
          rarity = nullableStringAdapter.fromJson(reader)
          // 0xfffffeff clears bit 8 (0x100).
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          // Clear the mask bit so the default is not applied
          rerollCount = nullableIntAdapter.fromJson(reader)
          // 0xfffffdff clears bit 9 (0x200).
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        -1 -> {
          // Unknown name, skip.
          reader.skipName()
          // Both calls are needed: skipName drops the unmatched key, and skipValue drops its whole
          // value, including nested objects or arrays.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffc3f is the start value with bits 6 to 9 cleared, meaning all four optional keys were
    // present. For example, if only sender_username and rarity appear, the mask is 0xfffffebf.
    // Bits 7 and 9 stay set, so the else branch lets senderDisplayName and rerollCount take their
    // defaults.
    if (mask0 == 0xfffffc3f.toInt()) {
      return Gift(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        giftType = giftType ?: throw Util.missingProperty("giftType", "gift_type", reader),
        giftName = giftName ?: throw Util.missingProperty("giftName", "gift_name", reader),
        giftEmoji = giftEmoji ?: throw Util.missingProperty("giftEmoji", "gift_emoji", reader),
        giftPrice = giftPrice ?: throw Util.missingProperty("giftPrice", "gift_price", reader),
        createdAt = createdAt ?: throw Util.missingProperty("createdAt", "created_at", reader),
        senderUsername = senderUsername,
        senderDisplayName = senderDisplayName,
        rarity = rarity,
        rerollCount = rerollCount,
      )
    } else {
      // The signature lists the ten properties, then an Int mask, then a
      // DEFAULT_CONSTRUCTOR_MARKER parameter, which is the shape of Kotlin's default-argument
      // constructor.
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          Gift::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType, String::class.java,
          String::class.java, String::class.java, Float::class.javaPrimitiveType, String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaObjectType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      // Required fields are still checked before the call; mask0 fills the mask slot and null
      // fills the marker slot.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          giftType ?: throw Util.missingProperty("giftType", "gift_type", reader),
          giftName ?: throw Util.missingProperty("giftName", "gift_name", reader),
          giftEmoji ?: throw Util.missingProperty("giftEmoji", "gift_emoji", reader),
          giftPrice ?: throw Util.missingProperty("giftPrice", "gift_price", reader),
          createdAt ?: throw Util.missingProperty("createdAt", "created_at", reader),
          senderUsername,
          senderDisplayName,
          rarity,
          rerollCount,
          mask0,
          null,
      )
    }
  }

  /**
   * A null Gift is rejected here; wrapping this adapter with nullSafe() writes JSON null instead.
   */
  public override fun toJson(writer: JsonWriter, value_: Gift?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)

    writer.name("gift_type")
    stringAdapter.toJson(writer, value_.giftType)

    writer.name("gift_name")
    stringAdapter.toJson(writer, value_.giftName)

    writer.name("gift_emoji")
    stringAdapter.toJson(writer, value_.giftEmoji)

    writer.name("gift_price")
    floatAdapter.toJson(writer, value_.giftPrice)

    writer.name("created_at")
    stringAdapter.toJson(writer, value_.createdAt)

    // A null optional value is passed to the nullable adapter, and the writer's serializeNulls
    // setting decides whether the key is written with null or dropped.
    writer.name("sender_username")
    nullableStringAdapter.toJson(writer, value_.senderUsername)

    writer.name("sender_display_name")
    nullableStringAdapter.toJson(writer, value_.senderDisplayName)

    writer.name("rarity")
    nullableStringAdapter.toJson(writer, value_.rarity)

    writer.name("reroll_count")
    nullableIntAdapter.toJson(writer, value_.rerollCount)

    writer.endObject()
  }
}
