/*
 * Converts JSON objects to and from ZpActionResponse with Moshi, mapping snake_case keys such as
 * "zen_points" onto camelCase properties. fromJson matches each key against a fixed name table and
 * reads its value with one of the field adapters built once in the constructor. It also records in
 * a bit mask which optional keys were seen, and that mask decides between calling the plain
 * constructor and a default-argument constructor that is looked up reflectively and cached. toJson
 * writes the same 25 keys back in table order. Only "success" is required, and every other
 * property is nullable.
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
 * One instance serves many reads and writes. Its only mutable state is the cached constructor, and
 * the Moshi passed in is used just to resolve the seven value adapters.
 */
class ZpActionResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ZpActionResponse>() {
  /**
   * Position in this table is the contract: selectName returns the index, and fromJson's when
   * branches and mask bits use that same number, so inserting or reordering a name means
   * renumbering both. A key not listed yields -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("success",
      "message", "earned", "zen_points", "cooldown_active", "gift_id", "cashback",
      "status", "wheel_cooldown", "even_odd_left", "even_odd_cooldown", "fast_math_left",
      "fast_math_cooldown", "win_value", "sector_index", "dice", "won", "ghost_left",
      "beach_left", "ghost_sent_by_me", "beach_sent_by_me", "starfall_left",
      "starfall_sent_by_me", "gifts_catalog", "stocks")

  /**
   * Non-null adapter for the required "success" key; the last argument only names the field in
   * error messages.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
      emptySet(), "success")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter<String?>(String::class.java, emptySet(), "message")

  /**
   * Uses the boxed Float class so the property can hold null. This one instance is shared by
   * earned, zen_points, cashback and win_value.
   */
  private val nullableFloatAdapter: JsonAdapter<Float?> =
      moshi.adapter<Float?>(Float::class.javaObjectType, emptySet(), "earned")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter<Boolean?>(Boolean::class.javaObjectType, emptySet(), "cooldownActive")

  /**
   * Shared by every Int property, from gift_id to starfall_sent_by_me.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> =
      moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "giftId")

  /**
   * Built from a parameterized List<CatalogGift> type, so each element is converted by whatever
   * adapter Moshi resolves for CatalogGift.
   */
  private val nullableListOfCatalogGiftAdapter: JsonAdapter<List<CatalogGift>?> =
      moshi.adapter<List<CatalogGift>?>(Types.newParameterizedType(List::class.java,
      CatalogGift::class.java), emptySet(), "giftsCatalog")

  private val nullableMapOfStringGiftStockAdapter: JsonAdapter<Map<String, GiftStock>?> =
      moshi.adapter<Map<String, GiftStock>?>(Types.newParameterizedType(Map::class.java, String::class.java,
      GiftStock::class.java), emptySet(), "stocks")

  @Volatile
  private var constructorRef: Constructor<ZpActionResponse>? = null

  /**
   * Returns a fixed label for logging and debugging; 38 is only the builder's initial capacity.
   */
  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("ZpActionResponse").append(')')
    }

  /**
   * Keys may arrive in any order, a repeated key overwrites the earlier value, and unknown keys
   * are skipped. Throws if "success" is absent or null.
   */
  override fun fromJson(reader: JsonReader): ZpActionResponse {
    var success: Boolean? = null
    var message: String? = null
    var earned: Float? = null
    var zenPoints: Float? = null
    var cooldownActive: Boolean? = null
    var giftId: Int? = null
    var cashback: Float? = null
    var status: String? = null
    var wheelCooldown: Int? = null
    var evenOddLeft: Int? = null
    var evenOddCooldown: Int? = null
    var fastMathLeft: Int? = null
    var fastMathCooldown: Int? = null
    var winValue: Float? = null
    var sectorIndex: Int? = null
    var dice: Int? = null
    var won: Boolean? = null
    var ghostLeft: Int? = null
    var beachLeft: Int? = null
    var ghostSentByMe: Int? = null
    var beachSentByMe: Int? = null
    var starfallLeft: Int? = null
    var starfallSentByMe: Int? = null
    var giftsCatalog: List<CatalogGift>? = null
    var stocks: Map<String, GiftStock>? = null
    // Starts with all 32 bits set. Bit n is cleared when the key at index n of options is read,
    // even if its value is null. Bit 0 (success) is never touched, and bits 25 to 31 stay set.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for success raises an error naming both the property and the JSON key,
        // whereas for every other key a null is simply stored.
        0 -> success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success",
            "success", reader)

        1 -> {
          message = nullableStringAdapter.fromJson(reader)
          // Clearing the bit marks the argument as supplied, so an explicit "message": null passes
          // null to the constructor instead of letting its default apply.
          mask0 = mask0 and (1 shl 1).inv()
        }

        2 -> {
          earned = nullableFloatAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }

        3 -> {
          zenPoints = nullableFloatAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 3).inv()
        }

        4 -> {
          cooldownActive = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 4).inv()
        }

        5 -> {
          giftId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 5).inv()
        }

        6 -> {
          cashback = nullableFloatAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 6).inv()
        }

        7 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 7).inv()
        }

        8 -> {
          wheelCooldown = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 8).inv()
        }

        9 -> {
          evenOddLeft = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 9).inv()
        }

        10 -> {
          evenOddCooldown = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 10).inv()
        }

        11 -> {
          fastMathLeft = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 11).inv()
        }

        12 -> {
          fastMathCooldown = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 12).inv()
        }

        13 -> {
          winValue = nullableFloatAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 13).inv()
        }

        14 -> {
          sectorIndex = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 14).inv()
        }

        15 -> {
          dice = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 15).inv()
        }

        16 -> {
          won = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 16).inv()
        }

        17 -> {
          ghostLeft = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 17).inv()
        }

        18 -> {
          beachLeft = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 18).inv()
        }

        19 -> {
          ghostSentByMe = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 19).inv()
        }

        20 -> {
          beachSentByMe = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 20).inv()
        }

        21 -> {
          starfallLeft = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 21).inv()
        }

        22 -> {
          starfallSentByMe = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 22).inv()
        }

        23 -> {
          giftsCatalog = nullableListOfCatalogGiftAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 23).inv()
        }

        24 -> {
          stocks = nullableMapOfStringGiftStockAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 24).inv()
        }

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipName and skipValue drop the unknown pair together, leaving the reader positioned
          // at the next name.
          reader.skipValue()
        }
      }
    }
    // Must follow the loop so the reader leaves this object and a caller can go on reading
    // whatever encloses it.
    reader.endObject()
    // -33554431 is -1 with bits 1 through 24 cleared (hex FE000001), so the mask equals it only
    // when all 24 optional keys appeared and the primary constructor can be called without
    // reflection. Example: a body with only success and message leaves bits 2 to 24 set and takes
    // the else branch.
    if (mask0 == -33554431) {
      return ZpActionResponse(
        success = success ?: throw Util.missingProperty("success", "success", reader),
        message = message,
        earned = earned,
        zenPoints = zenPoints,
        cooldownActive = cooldownActive,
        giftId = giftId,
        cashback = cashback,
        status = status,
        wheelCooldown = wheelCooldown,
        evenOddLeft = evenOddLeft,
        evenOddCooldown = evenOddCooldown,
        fastMathLeft = fastMathLeft,
        fastMathCooldown = fastMathCooldown,
        winValue = winValue,
        sectorIndex = sectorIndex,
        dice = dice,
        won = won,
        ghostLeft = ghostLeft,
        beachLeft = beachLeft,
        ghostSentByMe = ghostSentByMe,
        beachSentByMe = beachSentByMe,
        starfallLeft = starfallLeft,
        starfallSentByMe = starfallSentByMe,
        giftsCatalog = giftsCatalog,
        stocks = stocks
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      var localConstructor = this.constructorRef
      // The first call pays for the reflective lookup; later calls reuse constructorRef.
      if (localConstructor == null) {
        // Kotlin's default-argument constructor takes the 25 property values, then an Int whose
        // bits choose, for parameters that declare a default, between the passed value and that
        // default, then a marker parameter. This type list must match ZpActionResponse's
        // parameters one for one: success as a primitive boolean, the rest boxed or reference
        // types.
        localConstructor = ZpActionResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
            String::class.java, Float::class.javaObjectType, Float::class.javaObjectType,
            Boolean::class.javaObjectType, Int::class.javaObjectType, Float::class.javaObjectType,
            String::class.java, Int::class.javaObjectType, Int::class.javaObjectType,
            Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
            Float::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
            Boolean::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
            Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
            Int::class.javaObjectType, List::class.java, Map::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // Absent optional keys are passed as null placeholders alongside mask0, and the trailing
      // null fills the marker parameter. success is still checked here, so a missing key fails
      // with a missing-property error instead of reaching the constructor.
      return localConstructor.newInstance(
          success ?: throw Util.missingProperty("success", "success", reader),
          message,
          earned,
          zenPoints,
          cooldownActive,
          giftId,
          cashback,
          status,
          wheelCooldown,
          evenOddLeft,
          evenOddCooldown,
          fastMathLeft,
          fastMathCooldown,
          winValue,
          sectorIndex,
          dice,
          won,
          ghostLeft,
          beachLeft,
          ghostSentByMe,
          beachSentByMe,
          starfallLeft,
          starfallSentByMe,
          giftsCatalog,
          stocks,
          mask0,
          null
      )
    }
  }

  /**
   * Writes every property under its JSON key in options order. Whether null values are emitted or
   * dropped is left to the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: ZpActionResponse?) {
    // A null response is treated as a caller error here rather than being written as JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Names and values alternate: each name call must be followed by one value write before the
    // next name.
    writer.beginObject()
    writer.name("success")
    booleanAdapter.toJson(writer, value_.success)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("earned")
    nullableFloatAdapter.toJson(writer, value_.earned)
    writer.name("zen_points")
    nullableFloatAdapter.toJson(writer, value_.zenPoints)
    writer.name("cooldown_active")
    nullableBooleanAdapter.toJson(writer, value_.cooldownActive)
    writer.name("gift_id")
    nullableIntAdapter.toJson(writer, value_.giftId)
    writer.name("cashback")
    nullableFloatAdapter.toJson(writer, value_.cashback)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("wheel_cooldown")
    nullableIntAdapter.toJson(writer, value_.wheelCooldown)
    writer.name("even_odd_left")
    nullableIntAdapter.toJson(writer, value_.evenOddLeft)
    writer.name("even_odd_cooldown")
    nullableIntAdapter.toJson(writer, value_.evenOddCooldown)
    writer.name("fast_math_left")
    nullableIntAdapter.toJson(writer, value_.fastMathLeft)
    writer.name("fast_math_cooldown")
    nullableIntAdapter.toJson(writer, value_.fastMathCooldown)
    writer.name("win_value")
    nullableFloatAdapter.toJson(writer, value_.winValue)
    writer.name("sector_index")
    nullableIntAdapter.toJson(writer, value_.sectorIndex)
    writer.name("dice")
    nullableIntAdapter.toJson(writer, value_.dice)
    writer.name("won")
    nullableBooleanAdapter.toJson(writer, value_.won)
    writer.name("ghost_left")
    nullableIntAdapter.toJson(writer, value_.ghostLeft)
    writer.name("beach_left")
    nullableIntAdapter.toJson(writer, value_.beachLeft)
    writer.name("ghost_sent_by_me")
    nullableIntAdapter.toJson(writer, value_.ghostSentByMe)
    writer.name("beach_sent_by_me")
    nullableIntAdapter.toJson(writer, value_.beachSentByMe)
    writer.name("starfall_left")
    nullableIntAdapter.toJson(writer, value_.starfallLeft)
    writer.name("starfall_sent_by_me")
    nullableIntAdapter.toJson(writer, value_.starfallSentByMe)
    writer.name("gifts_catalog")
    // The list and the map delegate to the adapters for CatalogGift and GiftStock, so those
    // adapters write the nested objects.
    nullableListOfCatalogGiftAdapter.toJson(writer, value_.giftsCatalog)
    writer.name("stocks")
    nullableMapOfStringGiftStockAdapter.toJson(writer, value_.stocks)
    writer.endObject()
  }
}
