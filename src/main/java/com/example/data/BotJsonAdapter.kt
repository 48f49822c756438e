/*
 * Converts between JSON objects and Bot for Moshi, with five required keys and eleven optional
 * ones. The required keys are id, owner_id, bot_user_id, bot_username and bot_display_name.
 * fromJson clears a mask bit for each optional key it sees, leaves the required keys out of the
 * mask, and then chooses between the primary constructor and a cached reflective defaults
 * constructor. Required keys are checked on both paths: a key present with null fails while
 * reading, and an absent key fails while building. toJson writes all sixteen keys in options
 * order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON adapter for [Bot].
 */
class BotJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Bot>() {
  /**
   * Positions 0–15 are the branch numbers in fromJson and, for optional keys, also the mask bit
   * each one clears; inserting a name shifts both.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "owner_id", "bot_user_id",
      "default_response", "bot_username", "bot_display_name", "bot_avatar_url", "config", "is_ai",
      "ai_type", "ai_custom_url", "ai_custom_key", "ai_custom_model", "ai_system_instructions",
      "ai_token_limit", "ai_rate_limit")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "id")

  /**
   * Used for every optional string key; a JSON null is stored as null here, while the required
   * string keys go through stringAdapter and fail on null through the elvis checks below.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "defaultResponse")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "botUsername")

  /**
   * Reads the nested config object; a JSON null leaves config null instead of failing.
   */
  private val nullableBotConfigAdapter: JsonAdapter<BotConfig?> = moshi.adapter(BotConfig::class.java,
      emptySet(), "config")

  /**
   * Int::class.javaObjectType requests the boxed Integer adapter, so is_ai, ai_token_limit and
   * ai_rate_limit may read JSON null, while intAdapter serves the required ids.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "isAi")

  /**
   * Cached like the BotConfig constructor, filled on the first read that omits any optional key.
   */
  @Volatile
  private var constructorRef: Constructor<Bot>? = null

  /**
   * The capacity 25 is the length of GeneratedJsonAdapter(Bot).
   */
  override fun toString(): String = buildString(25) {
      append("GeneratedJsonAdapter(").append("Bot").append(')') }

  override fun fromJson(reader: JsonReader): Bot {
    // Only bits 3 and 6–15 are ever cleared, each at its key's options index; bits 0–2, 4 and 5
    // belong to required parameters with no default and stay set.
    var mask0 = -1
    var id: Int? = null
    var ownerId: Int? = null
    var botUserId: Int? = null
    var defaultResponse: String? = null
    var botUsername: String? = null
    var botDisplayName: String? = null
    var botAvatarUrl: String? = null
    var config: BotConfig? = null
    var isAi: Int? = null
    var aiType: String? = null
    var aiCustomUrl: String? = null
    var aiCustomKey: String? = null
    var aiCustomModel: String? = null
    var aiSystemInstructions: String? = null
    var aiTokenLimit: Int? = null
    var aiRateLimit: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit null for a required int fails here; a missing key is detected only after
          // the loop, through missingProperty.
          id = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          ownerId = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("ownerId", "owner_id", reader)
        }
        2 -> {
          botUserId = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("botUserId", "bot_user_id", reader)
        }
        3 -> {
          // An explicit null still clears the bit, so the constructor keeps the null instead of
          // substituting the default.
          defaultResponse = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          botUsername = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("botUsername", "bot_username", reader)
        }
        5 -> {
          botDisplayName = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("botDisplayName", "bot_display_name", reader)
        }
        6 -> {
          botAvatarUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          config = nullableBotConfigAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          isAi = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          aiType = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          aiCustomUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          aiCustomKey = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          aiCustomModel = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          aiSystemInstructions = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          aiTokenLimit = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
          aiRateLimit = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffff7fff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffff0037 is -1 with all eleven optional bits cleared and bits 0–2, 4 and 5 still set, so
    // this branch means every optional key was present.
    if (mask0 == 0xffff0037.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly.
      return Bot(
          id = id ?: throw Util.missingProperty("id", "id", reader),
          ownerId = ownerId ?: throw Util.missingProperty("ownerId", "owner_id", reader),
          botUserId = botUserId ?: throw Util.missingProperty("botUserId", "bot_user_id", reader),
          defaultResponse = defaultResponse,
          botUsername = botUsername ?: throw Util.missingProperty("botUsername", "bot_username",
              reader),
          botDisplayName = botDisplayName ?: throw Util.missingProperty("botDisplayName",
              "bot_display_name", reader),
          botAvatarUrl = botAvatarUrl,
          config = config,
          isAi = isAi,
          aiType = aiType,
          aiCustomUrl = aiCustomUrl,
          aiCustomKey = aiCustomKey,
          aiCustomModel = aiCustomModel,
          aiSystemInstructions = aiSystemInstructions,
          aiTokenLimit = aiTokenLimit,
          aiRateLimit = aiRateLimit
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      val localConstructor: Constructor<Bot> =
          this.constructorRef ?:
          Bot::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java,
          String::class.java, String::class.java, String::class.java, BotConfig::class.java,
          Int::class.javaObjectType, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, Int::class.javaObjectType,
          Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Example: input missing config and ai_rate_limit keeps bits 7 and 15 set, giving mask0 =
      // 0xffff80b7, so those two parameters take their defaults and the nulls passed for them are
      // ignored. The required ints are resolved first because their parameters are primitive int
      // and cannot receive null.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          ownerId ?: throw Util.missingProperty("ownerId", "owner_id", reader),
          botUserId ?: throw Util.missingProperty("botUserId", "bot_user_id", reader),
          defaultResponse,
          botUsername ?: throw Util.missingProperty("botUsername", "bot_username", reader),
          botDisplayName ?: throw Util.missingProperty("botDisplayName", "bot_display_name", reader),
          botAvatarUrl,
          config,
          isAi,
          aiType,
          aiCustomUrl,
          aiCustomKey,
          aiCustomModel,
          aiSystemInstructions,
          aiTokenLimit,
          aiRateLimit,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: Bot?) {
    // A null Bot is rejected, though its nested config may be null and is handed to the config
    // adapter unchanged.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys follow the order of the options table, each written with the same adapter that reads it
    // in fromJson.
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("owner_id")
    intAdapter.toJson(writer, value_.ownerId)
    writer.name("bot_user_id")
    intAdapter.toJson(writer, value_.botUserId)
    writer.name("default_response")
    nullableStringAdapter.toJson(writer, value_.defaultResponse)
    writer.name("bot_username")
    stringAdapter.toJson(writer, value_.botUsername)
    writer.name("bot_display_name")
    stringAdapter.toJson(writer, value_.botDisplayName)
    writer.name("bot_avatar_url")
    nullableStringAdapter.toJson(writer, value_.botAvatarUrl)
    writer.name("config")
    nullableBotConfigAdapter.toJson(writer, value_.config)
    writer.name("is_ai")
    nullableIntAdapter.toJson(writer, value_.isAi)
    writer.name("ai_type")
    nullableStringAdapter.toJson(writer, value_.aiType)
    writer.name("ai_custom_url")
    nullableStringAdapter.toJson(writer, value_.aiCustomUrl)
    writer.name("ai_custom_key")
    nullableStringAdapter.toJson(writer, value_.aiCustomKey)
    writer.name("ai_custom_model")
    nullableStringAdapter.toJson(writer, value_.aiCustomModel)
    writer.name("ai_system_instructions")
    nullableStringAdapter.toJson(writer, value_.aiSystemInstructions)
    writer.name("ai_token_limit")
    nullableIntAdapter.toJson(writer, value_.aiTokenLimit)
    writer.name("ai_rate_limit")
    nullableIntAdapter.toJson(writer, value_.aiRateLimit)
    writer.endObject()
  }
}
