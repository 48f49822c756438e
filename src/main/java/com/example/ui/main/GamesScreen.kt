package com.example.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by the games work (J16).
@Composable
fun GamesScreen(state: MainState) {
    Text("games")
}
