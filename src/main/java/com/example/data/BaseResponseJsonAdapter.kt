/*
 * Reads and writes BaseResponse as a two-key JSON object through booleanAdapter and
 * nullableStringAdapter. fromJson uses mask0 to track whether message appeared. If it did, the
 * plain constructor builds the result. Otherwise the Kotlin defaults constructor is used, found by
 * reflection once and kept in constructorRef.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BaseResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BaseResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("success", "message")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "success")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "message")

  @Volatile
  private var constructorRef: Constructor<BaseResponse>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("BaseResponse").append(')') }

  override fun fromJson(reader: JsonReader): BaseResponse {
    reader.beginObject()
    var success: Boolean? = null
    var message: String? = null
    // Bit 1 stands for message. If message never appears, mask0 stays -1 and the defaults
    // constructor supplies message's default of null.
    var mask0 = -1

    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // A JSON null for success throws, while a missing success key is caught later by
        // missingProperty.
        0 -> success = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("success", "success", reader)
        1 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
      }
    }
    reader.endObject()

    // The optional message was present, so the primary constructor can be used directly.
    if (mask0 == 0xfffffffd.toInt()) {
      // Example: {"success":true,"message":"ok"} clears bit 1, giving 0xfffffffd, which selects
      // this path.
      return BaseResponse(
          success = success ?: throw Util.missingProperty("success", "success", reader),
          message = message
      )
    }

    // Otherwise the synthetic defaults constructor fills in the missing message.
    val localConstructor: Constructor<BaseResponse> = this.constructorRef
        ?: BaseResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
    // The arguments match the looked-up signature: boolean, String, the Int mask, then null for
    // the marker parameter.
    return localConstructor.newInstance(
        success ?: throw Util.missingProperty("success", "success", reader),
        message,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: BaseResponse?) {
    // Null values are refused here, and wrapping with nullSafe allows them.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("success")
    booleanAdapter.toJson(writer, value_.success)

    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
