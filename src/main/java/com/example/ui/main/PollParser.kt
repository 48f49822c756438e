package com.example.ui.main

/**
 * Reads a poll written as "POLL[question|option 1|option 2|...]". Gives null unless the whole text
 * is such a tag with a question and at least two options, none of them blank.
 */
fun parsePoll(text: String): ParsedPoll? {
    val body = text.trim()
    if (!body.startsWith("POLL[") || !body.endsWith("]")) return null
    val parts = body.substring(5, body.length - 1).split('|').map { it.trim() }
    val question = parts.first()
    val options = parts.drop(1)
    if (question.isEmpty() || options.size < 2 || options.any { it.isEmpty() }) return null
    return ParsedPoll(question, options)
}
