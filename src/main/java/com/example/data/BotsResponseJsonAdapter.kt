/*
 * Converts between JSON objects and BotsResponse values with Moshi. fromJson walks the object key
 * by key, matches names through the shared options table and decodes each value with one of four
 * field adapters built once in the constructor. It then picks how to build the result from a bit
 * mask that records which of the three optional fields appeared. toJson writes all four fields
 * back under their JSON keys in a fixed order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BotsResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<BotsResponse>() {
  /**
   * selectName returns the index of the matched key in this list, or -1, so this order must match
   * the branch numbers in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("success", "message", "bots",
      "bot_creation_banned")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "success")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "message")

  private val listOfBotAdapter: JsonAdapter<List<Bot>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Bot::class.java), emptySet(),
      "bots")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "botCreationBanned")

  @Volatile
  private var constructorRef: Constructor<BotsResponse>? = null

  /**
   * Capacity 34 equals the length of the string built below.
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("BotsResponse").append(')')
      }

  override fun fromJson(reader: JsonReader): BotsResponse {
    reader.beginObject()
    var success: Boolean? = null
    var message: String? = null
    var bots: List<Bot>? = null
    var botCreationBanned: Int = 0
    // All bits start set; reading message, bots or botCreationBanned clears bit 1, 2 or 3, so a
    // bit still set means that key was absent. success has no bit because it has no default and is
    // checked on its own.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown keys are skipped with their values; a repeated known key overwrites the
          // earlier value.
          reader.skipName()
          reader.skipValue()
        }
        0 -> success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success",
            "success", reader)
        1 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          bots = listOfBotAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bots", "bots",
              reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          botCreationBanned = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "botCreationBanned", "bot_creation_banned", reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
      }
    }
    reader.endObject()
    // 0xFFFFFFF1 has every bit set except bits 1 to 3, meaning all three optional keys were read.
    // Example: JSON with only success and bots clears just bit 2, leaving 0xFFFFFFFB, which takes
    // the else branch.
    if (mask0 == 0xFFFFFFF1.toInt()) {
      if (success == null) {
        throw Util.missingProperty("success", "success", reader)
      }
      // bots is non-null here because its bit is cleared only after a non-null read.
      return BotsResponse(
        success = success,
        message = message,
        bots = bots as List<Bot>,
        botCreationBanned = botCreationBanned
      )
    } else {
      // This constructor takes the four values, the mask and a trailing marker; by Kotlin's rule a
      // set mask bit makes that parameter use its declared default, so the placeholder values
      // passed for absent keys are ignored.
      val localConstructor: Constructor<BotsResponse> = this.constructorRef ?:
          BotsResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          String::class.java, List::class.java, Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
      if (success == null) {
        throw Util.missingProperty("success", "success", reader)
      }
      return localConstructor.newInstance(
          success,
          message,
          bots,
          botCreationBanned,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: BotsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("success")
    booleanAdapter.toJson(writer, value_.success)
    writer.name("message")
    // message goes to the null-aware adapter even when it is null.
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("bots")
    listOfBotAdapter.toJson(writer, value_.bots)
    writer.name("bot_creation_banned")
    intAdapter.toJson(writer, value_.botCreationBanned)
    writer.endObject()
  }
}
