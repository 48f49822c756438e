/*
 * Converts AuthResponse to and from a six-key JSON object, handing each value to a Moshi adapter
 * obtained once at construction. fromJson accepts keys in any order and skips unknown ones. It
 * records in a bit mask which optional keys appeared, and that mask decides which constructor
 * builds the result. toJson writes all six keys in a fixed order. The reflective defaults
 * constructor is looked up on first need and cached in constructorRef for later calls.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AuthResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AuthResponse>() {
  /**
   * selectName returns indexes 0 to 5 in this order, and the when branches in fromJson depend on
   * it, so reordering names means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("success", "message", "user",
      "two_factor_required", "verification_required", "avatar_url")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "success")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "message")

  private val nullableUserAdapter: JsonAdapter<User?> = moshi.adapter(User::class.java, emptySet(),
      "user")

  /**
   * Both two_factor_required and verification_required share this adapter, and the boxed Boolean
   * type lets JSON null become Kotlin null.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "twoFactorRequired")

  /**
   * Volatile makes a constructor cached by one thread visible to others. Concurrent first calls
   * may each repeat the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<AuthResponse>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("AuthResponse").append(')') }

  override fun fromJson(reader: JsonReader): AuthResponse {
    reader.beginObject()
    var success: Boolean? = null
    // Starts with all bits set, and each optional key read clears its own bit, from bit 1 for
    // message to bit 5 for avatar_url. Example: reading only message and user gives 0xfffffff9.
    var mask0 = -1
    var message: String? = null
    var user: User? = null
    var twoFactorRequired: Boolean? = null
    var verificationRequired: Boolean? = null
    var avatarUrl: String? = null

    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // A JSON null for success throws here, while a missing success key is caught only after
        // the loop.
        0 -> success = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("success", "success", reader)
        1 -> {
          message = nullableStringAdapter.fromJson(reader)
          // The bit is cleared even when the value is JSON null, so an explicit null is passed
          // rather than a default.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          user = nullableUserAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          twoFactorRequired = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          verificationRequired = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          avatarUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
      }
    }
    reader.endObject()

    // Every optional property was present, so the primary constructor can be used directly.
    if (mask0 == 0xffffffc1.toInt()) {
      // 0xffffffc1 has bits 1 through 5 cleared. Bit 0 stays set because reading success never
      // touches the mask.
      return AuthResponse(
          success = success ?: throw Util.missingProperty("success", "success", reader),
          message = message,
          user = user,
          twoFactorRequired = twoFactorRequired,
          verificationRequired = verificationRequired,
          avatarUrl = avatarUrl
      )
    }

    // Otherwise the synthetic defaults constructor fills in the missing properties.
    val localConstructor: Constructor<AuthResponse> = this.constructorRef
        ?: AuthResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
            String::class.java, User::class.java, Boolean::class.javaObjectType,
            Boolean::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        success ?: throw Util.missingProperty("success", "success", reader),
        message,
        user,
        twoFactorRequired,
        verificationRequired,
        avatarUrl,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: AuthResponse?) {
    // A null value is refused rather than written, and nullSafe wraps the adapter to allow it.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("success")
    booleanAdapter.toJson(writer, value_.success)

    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)

    writer.name("user")
    nullableUserAdapter.toJson(writer, value_.user)

    writer.name("two_factor_required")
    nullableBooleanAdapter.toJson(writer, value_.twoFactorRequired)

    writer.name("verification_required")
    nullableBooleanAdapter.toJson(writer, value_.verificationRequired)

    writer.name("avatar_url")
    nullableStringAdapter.toJson(writer, value_.avatarUrl)
    writer.endObject()
  }
}
