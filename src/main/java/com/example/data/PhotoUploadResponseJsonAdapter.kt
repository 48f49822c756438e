/*
 * Converts PhotoUploadResponse to and from JSON with Moshi, mapping the keys success, message and
 * photo_url to its properties. fromJson accepts keys in any order, skips unknown ones, and records
 * in a bit mask which optional keys appeared so that absent ones take the data class defaults.
 * toJson always writes all three keys in fixed order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.io.IOException
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN",
    "RedundantVisibilityModifier", "LocalVariableName", "SpellCheckingInspection",
    "LongMethod", "LongParameterList")
public class PhotoUploadResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<PhotoUploadResponse>() {
  /**
   * The index of each name is the value selectName returns, matching the when branches 0 to 2.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("success", "message",
      "photo_url")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "success")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "message")

  /**
   * The Kotlin constructor that fills in defaults from a mask is found by reflection on first need
   * and then cached.
   */
  @Volatile
  private var constructorRef: Constructor<PhotoUploadResponse>? = null

  public override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("PhotoUploadResponse").append(')') }

  @Throws(IOException::class)
  public override fun fromJson(reader: JsonReader): PhotoUploadResponse {
    var success: Boolean? = null
    var message: String? = null
    var photoUrl: String? = null
    // All bits start set; reading message clears bit value 2 and reading photo_url clears bit
    // value 4.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null for success throws, because the property is non-null.
          success = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("success", "success", reader)
        }

        1 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000002.inv()
        }

        2 -> {
          photoUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000004.inv()
        }

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys have both their name and their value consumed so reading continues at the
          // next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If both optional keys were read, the mask is -1 with 2 and 4 cleared, which is -7, and the
    // plain constructor is used.
    if (mask0 == -7) {
      return PhotoUploadResponse(
        success = success ?: throw Util.missingProperty("success", "success", reader),
        message = message,
        photoUrl = photoUrl
      )
    }
    // Otherwise the mask marks which parameters fall back to defaults. Example: with only message
    // present the mask is -3, so photoUrl defaults to null.
    val localConstructor = this.constructorRef ?:
        PhotoUploadResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
        String::class.java, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // A missing success key throws here too, before the constructor runs.
    return localConstructor.newInstance(
        success ?: throw Util.missingProperty("success", "success", reader),
        message,
        photoUrl,
        mask0,
        null
    )
  }

  @Throws(IOException::class)
  public override fun toJson(writer: JsonWriter, value_: PhotoUploadResponse?): Unit {
    // Null values are rejected; nullSafe() on the adapter is needed to write them.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("success")
    booleanAdapter.toJson(writer, value_.success)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("photo_url")
    nullableStringAdapter.toJson(writer, value_.photoUrl)
    writer.endObject()
  }
}
