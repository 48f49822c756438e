/*
 * Immutable log record whose details stay null when omitted.
 */
package com.example.data

data class LogEntry(
    val id: Long,
    val timestamp: String,
    val type: LogType,
    val tag: String,
    val message: String,
    val details: String? = null
)
