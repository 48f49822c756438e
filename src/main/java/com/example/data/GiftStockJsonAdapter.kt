/*
 * Converts between JSON objects and GiftStock for Moshi, using one boxed Int adapter for both
 * fields. No mask or reflection is needed, because both properties are nullable and have no
 * defaults, so an absent key and a null key both yield null.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * JSON adapter for [GiftStock].
 */
public class GiftStockJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GiftStock>() {
  /**
   * Index 0 is left and index 1 is sent_by_me, matching the branches below; any other name gives
   * -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("left", "sent_by_me")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "left")

  public override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("GiftStock").append(')') }

  public override fun fromJson(reader: JsonReader): GiftStock {
    var left: Int? = null
    var sentByMe: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // There is no null check here, so a JSON null or an absent key both leave the value
          // null.
          left = nullableIntAdapter.fromJson(reader)
        }
        1 -> {
          sentByMe = nullableIntAdapter.fromJson(reader)
        }
        -1 -> {
          // Unknown name, skip.
          reader.skipName()
          // Skipping both the name and the value lets unknown keys, including nested values, pass
          // without error.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GiftStock(
      left = left,
      sentByMe = sentByMe,
    )
  }

  /**
   * Both keys are written even when their values are null, subject to the writer's serializeNulls
   * setting. A null GiftStock throws unless the adapter is wrapped with nullSafe().
   */
  public override fun toJson(writer: JsonWriter, value_: GiftStock?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("left")
    nullableIntAdapter.toJson(writer, value_.left)

    writer.name("sent_by_me")
    nullableIntAdapter.toJson(writer, value_.sentByMe)

    writer.endObject()
  }
}
