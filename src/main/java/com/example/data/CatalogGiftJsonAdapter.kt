/*
 * Reads and writes CatalogGift as a flat JSON object with seven required keys, using one adapter
 * per value type. The three string fields share stringAdapter, the three integer fields share
 * intAdapter, and price uses floatAdapter. fromJson first gathers values into nullable locals,
 * where null stands for a key not yet seen. Only after the object is closed does it check that
 * every key appeared, and then it calls the constructor. toJson writes the same keys back in
 * declaration order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CatalogGiftJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CatalogGift>() {
  /**
   * Index order must match the when branches in fromJson, since selectName returns the position of
   * the matched key or -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("gift_code", "name", "emoji",
      "price", "is_limited", "limit_count", "user_limit")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "giftCode")

  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
      emptySet(), "price")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "isLimited")

  /**
   * Capacity 33 equals the length of the string built below.
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("CatalogGift").append(')')
      }

  override fun fromJson(reader: JsonReader): CatalogGift {
    reader.beginObject()
    // Null means the key has not been read yet; a JSON null value never lands here, because each
    // branch throws unexpectedNull first.
    var giftCode: String? = null
    var name: String? = null
    var emoji: String? = null
    var price: Float? = null
    var isLimited: Int? = null
    var limitCount: Int? = null
    var userLimit: Int? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unrecognised keys are skipped along with their values; a key that appears twice keeps
          // its last value.
          reader.skipName()
          reader.skipValue()
        }
        0 -> giftCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("giftCode",
            "gift_code", reader)
        1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        2 -> emoji = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("emoji", "emoji",
            reader)
        3 -> price = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("price", "price",
            reader)
        4 -> isLimited = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isLimited",
            "is_limited", reader)
        5 -> limitCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("limitCount",
            "limit_count", reader)
        6 -> userLimit = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userLimit",
            "user_limit", reader)
      }
    }
    reader.endObject()
    // Missing keys are reported only after the whole object is consumed and are checked in
    // declaration order, so with both name and price absent the error names name.
    if (giftCode == null) {
      throw Util.missingProperty("giftCode", "gift_code", reader)
    }
    if (name == null) {
      throw Util.missingProperty("name", "name", reader)
    }
    if (emoji == null) {
      throw Util.missingProperty("emoji", "emoji", reader)
    }
    if (price == null) {
      throw Util.missingProperty("price", "price", reader)
    }
    if (isLimited == null) {
      throw Util.missingProperty("isLimited", "is_limited", reader)
    }
    if (limitCount == null) {
      throw Util.missingProperty("limitCount", "limit_count", reader)
    }
    if (userLimit == null) {
      throw Util.missingProperty("userLimit", "user_limit", reader)
    }
    // Every local is smart-cast to non-null here, because each null case above has already thrown.
    return CatalogGift(
        giftCode = giftCode,
        name = name,
        emoji = emoji,
        price = price,
        isLimited = isLimited,
        limitCount = limitCount,
        userLimit = userLimit
    )
  }

  override fun toJson(writer: JsonWriter, value_: CatalogGift?) {
    // A null value throws instead of writing JSON null, so nullable positions need the adapter
    // wrapped with nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("gift_code")
    stringAdapter.toJson(writer, value_.giftCode)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("emoji")
    stringAdapter.toJson(writer, value_.emoji)
    writer.name("price")
    floatAdapter.toJson(writer, value_.price)
    writer.name("is_limited")
    intAdapter.toJson(writer, value_.isLimited)
    writer.name("limit_count")
    intAdapter.toJson(writer, value_.limitCount)
    writer.name("user_limit")
    intAdapter.toJson(writer, value_.userLimit)
    writer.endObject()
  }
}
