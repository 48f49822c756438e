/*
 * Converts ChatCreateResponse to and from JSON with Moshi. fromJson reads the keys into locals and
 * records which optional keys it saw in a bit mask. It then builds the object through the plain
 * constructor, or through a cached reflective constructor when defaults must fill the missing
 * fields. toJson writes all three keys in a fixed order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ChatCreateResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ChatCreateResponse>() {
  /**
   * The position of each name here is the index selectName returns, so this order must match the
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("success", "chat_id", "message")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "success")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "chatId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "message")

  /**
   * Holds the default-filling constructor once it has been found, so later decodes skip the
   * lookup; volatile makes a value stored by one thread visible to other threads.
   */
  @Volatile
  private var constructorRef: Constructor<ChatCreateResponse>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("ChatCreateResponse").append(')') }

  override fun fromJson(reader: JsonReader): ChatCreateResponse = run {
    var success: Boolean? = null
    var chatId: Int? = null
    var message: String? = null
    // Starts with every bit set; bit 1 is cleared when chat_id is read and bit 2 when message is
    // read, even if the value is JSON null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for success fails here, while a missing success key fails later at
          // construction.
          success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success",
              "success", reader)
        }
        1 -> {
          chatId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Equals -1 with bits 1 and 2 cleared, meaning both optional keys appeared. If only message
    // appeared, the mask is 0xFFFFFFFB, so the else branch runs and chatId gets its default.
    if (mask0 == 0xFFFFFFF9.toInt()) {
      @Suppress("UNCHECKED_CAST")  // Will succeed unless the JSON is missing `success`.
      return@run ChatCreateResponse(
          success = success ?: throw Util.missingProperty("success", "success", reader),
          chatId = chatId,
          message = message
      )
    } else {
      // Looks up the constructor that takes the three fields plus the mask and a marker; each set
      // bit in the mask tells it to use that parameter's default.
      val localConstructor = this.constructorRef ?:
          ChatCreateResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          Int::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return@run localConstructor.newInstance(
          success ?: throw Util.missingProperty("success", "success", reader),
          chatId,
          message,
          mask0,
          null
      )
    }
  }

  /**
   * Null values are handed to the nested adapters; whether a null entry appears in the output
   * depends on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: ChatCreateResponse?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("success")
    booleanAdapter.toJson(writer, value_.success)
    writer.name("chat_id")
    nullableIntAdapter.toJson(writer, value_.chatId)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
