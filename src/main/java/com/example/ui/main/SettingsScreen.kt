package com.example.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.data.LogEntry

// PLACEHOLDER
@Composable
fun SettingsScreen(state: MainState, onLogout: () -> Unit, onThemeChange: (String) -> Unit, onCustomColorsChange: (String?, String?, String?) -> Unit, onOpenDebug: () -> Unit) {
    Text("settings")
}

@Composable
fun DebugScreen(state: MainState, onBack: () -> Unit) {
    Text("debug")
}

@Composable
fun LogEntryRow(log: LogEntry, isExpanded: Boolean, onToggle: () -> Unit) {
    Text(log.message)
}
