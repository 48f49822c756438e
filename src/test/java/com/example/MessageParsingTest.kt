/*
 * Plain JVM unit tests, with no Robolectric runner, of the two text parsers that turn stored
 * message text into tags and polls. They feed in raw strings and compare the result with whole
 * expected values.
 */
package com.example

import com.example.ui.main.ParsedMessageContent
import com.example.ui.main.ParsedPoll
import com.example.ui.main.parseMessageContent
import com.example.ui.main.parsePoll
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MessageParsingTest {
    @Test
    fun replyForwardAndPhotoTagsInBothForms() {
        // Tags at the start are read in sequence, and whatever follows the last tag becomes
        // cleanText with its leading space trimmed.
        assertEquals(
            ParsedMessageContent(7, "Bob", "hi there", null, "look", "http://h/p.jpg"),
            parseMessageContent("REPLY_TO[id:7,author:Bob,text:hi there]PHOTO_MSG[http://h/p.jpg] look")
        )
        // The ⚡ form ends at "]⚡", so the quoted text may hold "]".
        assertEquals(
            ParsedMessageContent(3, "Ann", "a]b", null, "ok"),
            parseMessageContent("⚡REPLY_TO[id:3,author:Ann,text:a]b]⚡ ok")
        )
        assertEquals(
            ParsedMessageContent(forwardedAuthor = "Bob", cleanText = "hello", photoUrl = "u"),
            parseMessageContent("⚡FORWARDED_FROM[author:Bob]⚡PHOTO_MSG[u]hello")
        )
        // A tag that is not at the start, is incomplete or lacks its fields stays text.
        listOf("say PHOTO_MSG[u]", "REPLY_TO[id:1,author:A", "REPLY_TO[oops]x", "⚡PHOTO_MSG[u]").forEach {
            // Each of these inputs must come back whole as cleanText, with every other field left
            // at its default.
            assertEquals(ParsedMessageContent(cleanText = it), parseMessageContent(it))
        }
    }

    @Test
    fun pollNeedsAQuestionAndAtLeastTwoOptions() {
        // The spaces around the tag and around each "|" separator are trimmed off the question and
        // the options.
        assertEquals(ParsedPoll("Куда?", listOf("Кино", "Парк", "Дом")), parsePoll(" POLL[Куда? | Кино|Парк|Дом] "))
        // The cases are one option, an empty question, an empty last option, a missing closing
        // bracket, and text before the tag.
        listOf("POLL[Куда?|Кино]", "POLL[|Кино|Парк]", "POLL[Куда?|Кино|]", "POLL[Куда?|Кино|Парк", "Опрос POLL[Куда?|Кино|Парк]").forEach {
            // Here the input string is the first argument of assertNull, so it only serves as the
            // failure message.
            assertNull(it, parsePoll(it))
        }
    }
}
