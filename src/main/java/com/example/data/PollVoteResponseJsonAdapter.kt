/*
 * Converts between JSON objects and PollVoteResponse, mapping the keys success, message,
 * poll_votes and my_vote onto its four properties. Reading walks the object once and hands each
 * known key to a per-type delegate adapter. It also records in a bit mask which optional keys
 * appeared, and that mask then picks either the plain constructor or a reflective one that fills
 * in defaults. Writing emits the four keys in fixed order through the same delegates.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PollVoteResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PollVoteResponse>() {

    /**
     * Caches the reflective defaults constructor after its first lookup; volatile makes the cached
     * value visible across threads, and a race at worst repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<PollVoteResponse>? = null

    /**
     * The index order here is what selectName returns and must match the branches in fromJson: 0
     * success, 1 message, 2 poll_votes, 3 my_vote.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "success",
        "message",
        "poll_votes",
        "my_vote"
    )

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "success")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "message")
    private val nullableMapOfStringIntAdapter: JsonAdapter<Map<String, Int>?> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, Int::class.javaObjectType),
        emptySet(),
        "pollVotes"
    )
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "myVote")

    override fun toString(): String = "GeneratedJsonAdapter(PollVoteResponse)"

    override fun fromJson(reader: JsonReader): PollVoteResponse {
        var success: Boolean? = null
        var message: String? = null
        var pollVotes: Map<String, Int>? = null
        var myVote: Int? = null
        // Bits still set tell the synthetic constructor which parameters take their defaults
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // success has no default, so it clears no mask bit; an explicit JSON null
                    // fails here, while an absent key fails only after the loop.
                    success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success", "success", reader)
                }
                1 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    pollVotes = nullableMapOfStringIntAdapter.fromJson(reader)
                    mask = mask and 4.inv()
                }
                3 -> {
                    myVote = nullableIntAdapter.fromJson(reader)
                    mask = mask and 8.inv()
                }
                -1 -> {
                    // selectName returns -1 without consuming the name, so both the name and its
                    // value must be skipped to keep the reader aligned.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -15 is -1 with bits 2, 4 and 8 cleared, meaning message, poll_votes and my_vote all
        // appeared. Example: JSON with only success and message leaves -3, so the reflective path
        // lets pollVotes and myVote take their defaults.
        return if (mask == -15) {
            PollVoteResponse(
                success ?: throw Util.missingProperty("success", "success", reader),
                message,
                pollVotes,
                myVote
            )
        } else {
            val constructor = constructorRef ?: PollVoteResponse::class.java.getDeclaredConstructor(
                Boolean::class.java,
                String::class.java,
                Map::class.java,
                Int::class.javaObjectType,
                Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }

            constructor.newInstance(
                success ?: throw Util.missingProperty("success", "success", reader),
                message,
                pollVotes,
                myVote,
                mask,
                null
            )
        }
    }

    /**
     * All four names are written every time; for a null message, pollVotes or myVote, whether the
     * key appears depends on the writer's null handling.
     */
    override fun toJson(writer: JsonWriter, value_: PollVoteResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("success")
        booleanAdapter.toJson(writer, value_.success)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.name("poll_votes")
        nullableMapOfStringIntAdapter.toJson(writer, value_.pollVotes)
        writer.name("my_vote")
        nullableIntAdapter.toJson(writer, value_.myVote)
        writer.endObject()
    }
}
