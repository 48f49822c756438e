/*
 * Renders one log row picked from the list by index. All rows share a single expanded-id holder,
 * so at most one entry is expanded at a time. Tapping the expanded row clears the id, and tapping
 * any other row stores that row's id.
 */
package com.example.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.data.LogEntry

@Composable
fun LogItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<LogEntry>,
    expandedLogId: MutableState<Long?>
) {
    val log = items[index]
    val isExpanded = expandedLogId.value == log.id
    
    // Toggle callback is rebuilt only when the expansion state or the entry changes
    val onToggle = remember(isExpanded, log) {
        { expandedLogId.value = if (isExpanded) null else log.id }
    }
    
    LogEntryRow(log, isExpanded, onToggle)
}
