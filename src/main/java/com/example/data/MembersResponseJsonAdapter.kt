/*
 * Converts MembersResponse to and from JSON for Moshi, delegating each field to a Boolean adapter
 * and a List<ChatMember> adapter resolved once in the constructor. fromJson matches names against
 * a fixed options table and tracks in a bit mask whether the defaulted members field appeared. It
 * then builds the object directly or through a cached reflective constructor that applies
 * defaults, while toJson writes both fields in order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class MembersResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<MembersResponse>() {
  /**
   * selectName returns 0 for success, 1 for members and -1 for any other name, so this order must
   * match the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("success", "members")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "success")

  private val listOfChatMemberAdapter: JsonAdapter<List<ChatMember>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ChatMember::class.java), emptySet(),
      "members")

  // Cached synthetic constructor used when default values must be applied.
  @Volatile
  private var constructorRef: Constructor<MembersResponse>? = null

  public override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("MembersResponse").append(')') }

  public override fun fromJson(reader: JsonReader): MembersResponse {
    var success: Boolean? = null
    var members: List<ChatMember>? = null
    // All bits start set, meaning every defaultable parameter is missing; bit 1 stands for
    // members.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success",
              "success", reader)
        }
        1 -> {
          members = listOfChatMemberAdapter.fromJson(reader) ?: throw Util.unexpectedNull("members",
              "members", reader)
          // Clearing bit 1 marks members as supplied, so -1 becomes 0xfffffffd.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The mask equals this value only when members was read, so the primary constructor can run
    // and members!! cannot fail.
    return if (mask0 == 0xfffffffd.toInt()) {
      MembersResponse(
        success = success ?: throw Util.missingProperty("success", "success", reader),
        members = members!!
      )
    } else {
      // This path runs when members is absent: the synthetic constructor sees bit 1 still set and
      // substitutes emptyList, so {"success":true} yields no members.
      val localConstructor: Constructor<MembersResponse> = this.constructorRef ?:
          MembersResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      localConstructor.newInstance(
          success ?: throw Util.missingProperty("success", "success", reader),
          members,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: MembersResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("success")
    booleanAdapter.toJson(writer, value_.success)
    writer.name("members")
    listOfChatMemberAdapter.toJson(writer, value_.members)
    writer.endObject()
  }
}
