/*
 * Converts between JSON objects and BotConfig for Moshi, reading the five snake_case keys through
 * shared sub-adapters for the map, int and string values. fromJson records in a bit mask which
 * keys appeared. It then calls the primary constructor when all five were present. Otherwise it
 * uses a cached reflective lookup of the Kotlin defaults constructor, which fills the absent
 * parameters from their declared defaults. toJson writes all five keys in the same order as the
 * options table.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON adapter for [BotConfig].
 */
class BotConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BotConfig>() {
  /**
   * selectName returns the index of the matched name in this list, so this order fixes the 0–4
   * branches in fromJson; reordering one without the other sends values to the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("commands", "call_owner_enabled",
      "call_owner_command", "call_owner_prompt", "call_owner_success")

  private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "commands")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "callOwnerEnabled")

  /**
   * Shared by all three string keys; the name argument passed here does not tie it to
   * callOwnerCommand alone.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "callOwnerCommand")

  /**
   * Filled on the first read that lacks a key and reused afterwards; volatile lets other threads
   * see the cached value, and two threads racing on a first read only repeat the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<BotConfig>? = null

  /**
   * The capacity 31 is exactly the length of GeneratedJsonAdapter(BotConfig).
   */
  override fun toString(): String =
      buildString(31) { append("GeneratedJsonAdapter(").append("BotConfig").append(')') }

  override fun fromJson(reader: JsonReader): BotConfig {
    var commands: Map<String, String>? = null
    var callOwnerEnabled: Int? = 0
    var callOwnerCommand: String? = null
    var callOwnerPrompt: String? = null
    var callOwnerSuccess: String? = null
    // All 32 bits start set, and each recognised key clears its own bit, from commands at bit 0 to
    // call_owner_success at bit 4; a bit still set later tells the defaults constructor to use
    // that parameter's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A key present with JSON null throws here rather than falling back to the default; a
          // repeated key overwrites the earlier value, and its bit is already clear.
          commands = mapOfStringStringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("commands", "commands", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          callOwnerEnabled = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("callOwnerEnabled", "call_owner_enabled", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          callOwnerCommand = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("callOwnerCommand", "call_owner_command", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          callOwnerPrompt = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("callOwnerPrompt", "call_owner_prompt", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          callOwnerSuccess = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("callOwnerSuccess", "call_owner_success", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and the whole value, however deeply nested, keeps the reader
          // aligned on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffe0 is -1 with bits 0–4 cleared, so every key was present. All locals are then
    // non-null and the !! assertions cannot throw.
    if (mask0 == 0xffffffe0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly.
      return BotConfig(
        commands = commands!!,
        callOwnerEnabled = callOwnerEnabled!!,
        callOwnerCommand = callOwnerCommand!!,
        callOwnerPrompt = callOwnerPrompt!!,
        callOwnerSuccess = callOwnerSuccess!!
      )
    }
    // Reflectively invoke the synthetic defaults constructor.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<BotConfig> =
        this.constructorRef ?:
        (BotConfig::class.java.getDeclaredConstructor(Map::class.java, Int::class.java,
        String::class.java, String::class.java, String::class.java, Int::class.java,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it })
    // Example: input with only commands leaves mask0 = 0xfffffffe, so bits 1–4 make the
    // constructor ignore the null (or 0) arguments and use the defaults for the other four; the
    // trailing null fills the marker parameter.
    return localConstructor.newInstance(
      commands,
      callOwnerEnabled,
      callOwnerCommand,
      callOwnerPrompt,
      callOwnerSuccess,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: BotConfig?) {
    if (value_ == null) {
      // A null BotConfig is rejected rather than written as JSON null; callers needing that must
      // wrap the adapter with nullSafe.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("commands")
    mapOfStringStringAdapter.toJson(writer, value_.commands)
    writer.name("call_owner_enabled")
    intAdapter.toJson(writer, value_.callOwnerEnabled)
    writer.name("call_owner_command")
    stringAdapter.toJson(writer, value_.callOwnerCommand)
    writer.name("call_owner_prompt")
    stringAdapter.toJson(writer, value_.callOwnerPrompt)
    writer.name("call_owner_success")
    stringAdapter.toJson(writer, value_.callOwnerSuccess)
    writer.endObject()
  }
}
