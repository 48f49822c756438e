/*
 * Holds a poll question with its option strings in order.
 */
package com.example.ui.main

data class ParsedPoll(val question: String, val options: List<String>)
