package com.example.ui.theme

import androidx.compose.material3.Typography

// The app keeps Material 3's default type scale.
val Typography = Typography()
