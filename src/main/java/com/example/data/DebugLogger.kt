/*
 * Keeps a process-wide, newest-first list of at most 300 debug entries and publishes each new
 * snapshot through the logs StateFlow. The three log helpers turn exceptions or HTTP failures into
 * a short summary and multi-line details, then pass them to addLog, which builds the entry and
 * swaps in a new list under a lock.
 */
package com.example.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object DebugLogger {
    /**
     * Ids start at 1 and are never reset, not even by clearLogs.
     */
    private val nextId = AtomicLong(1L)

    private val _logs = MutableStateFlow<List<LogEntry>>(emptyList())
    val logs: StateFlow<List<LogEntry>> = _logs.asStateFlow()

    /**
     * SimpleDateFormat holds mutable state, so every format call is synchronized on it.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())

    fun addLog(
        type: LogType,
        tag: String,
        message: String,
        details: String? = null
    ) {
        val entry = LogEntry(
            id = nextId.getAndIncrement(),
            timestamp = synchronized(timeFormat) { timeFormat.format(Date()) },
            type = type,
            tag = tag,
            message = message,
            details = details
        )
        // The copy, modify and assign steps run under one lock so concurrent adds cannot drop each
        // other's entries; ids are taken before the lock, so list order may not match id order.
        synchronized(this) {
            val current = _logs.value.toMutableList()
            current.add(0, entry) // Insert at the top of the list
            // Keep a safe limit of 300 logs
            if (current.size > 300) {
                current.removeAt(current.lastIndex)
            }
            _logs.value = current
        }
    }

    fun logClientError(tag: String, message: String, exception: Throwable? = null) {
        // A null exception gives null details; otherwise the details hold the simple class name,
        // the message and the top 10 stack frames.
        val stackTrace = exception?.let {
            "${it.javaClass.simpleName}: ${it.message}\n" +
                    it.stackTrace.take(10).joinToString("\n") { el ->
                        "  at ${el.className}.${el.methodName}(${el.fileName}:${el.lineNumber})"
                    }
        }
        addLog(LogType.CLIENT, tag, message, stackTrace)
    }

    fun logNetworkError(tag: String, url: String, exception: Throwable) {
        val rawMessage = exception.message
        val errorType = exception.javaClass.name
        val trace = exception.stackTrace
        val traceText = trace.take(8).joinToString("\n") { el ->
            "  at ${el.className}.${el.methodName}(${el.fileName}:${el.lineNumber})"
        }

        val details = buildString {
            append("Request URL: $url\n")
            append("Error Class: $errorType\n")
            append("Error Message: $rawMessage\n")
            append(traceText)
        }
        // A null localizedMessage appears as the text null in this summary.
        addLog(LogType.NETWORK, tag, "Network connecting error: ${exception.localizedMessage}", details)
    }

    fun logApiError(
        tag: String,
        url: String,
        code: Int,
        message: String?,
        detailBody: String? = null
    ) {
        val details = buildString {
            append("Endpoint URL: $url\n")
            append("HTTP Status Code: $code\n")
            append("Returned Message: ${message ?: "None"}\n")
            if (detailBody != null) {
                append("Response JSON:\n$detailBody")
            }
        }
        addLog(LogType.API_ERROR, tag, "API returned failure ($code): ${message ?: "Unknown API error"}", details)
    }

    fun clearLogs() {
        synchronized(this) { _logs.value = emptyList() }
        // Afterwards the list holds this confirmation entry, plus any entries other threads added
        // in between.
        addLog(LogType.CLIENT, "DebugLogger", "Logs cleared successfully.")
    }
}
