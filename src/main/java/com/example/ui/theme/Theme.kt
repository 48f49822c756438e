/*
 * Picks one of three fixed colour schemes, or an Android wallpaper-based dynamic scheme, from a
 * case-insensitive theme name, then wraps the content in MaterialTheme. For the "custom" theme, it
 * also replaces the primary and secondary colours with user-supplied colour strings. The scheme is
 * chosen again on each recomposition. The system dark-mode setting only matters for "dynamic" and
 * unrecognised names.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Light scheme used for "white", for a custom theme with a "white" base, and for "dynamic" in
 * light mode when dynamic colour is unavailable.
 */
private val WhiteColorScheme = lightColorScheme(
    primary = Color(0xFF005FAF),
    onPrimary = Color.White,
    secondary = Color(0xFF535F70),
    onSecondary = Color.White,
    tertiary = Color(0xFF6B5778),
    background = Color(0xFFFDFBFF),
    onBackground = Color(0xFF1A1C1E),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1A1C1E),
    surfaceVariant = Color(0xFFF0F0F3),
    onSurfaceVariant = Color(0xFF43474E),
    outline = Color(0xFF73777F)
)

/**
 * Dark scheme, also the base for a custom theme whose base is anything other than "white".
 */
private val BlackColorScheme = darkColorScheme(
    primary = Color(0xFF90CAF9),
    onPrimary = Color(0xFF0D47A1),
    secondary = Color(0xFFB0BEC5),
    onSecondary = Color(0xFF263238),
    tertiary = Color(0xFF80CBC4),
    background = Color(0xFF121212),
    onBackground = Color(0xFFE3E2E6),
    surface = Color(0xFF1E1E1E),
    onSurface = Color(0xFFE3E2E6),
    surfaceVariant = Color(0xFF2A2A2A),
    onSurfaceVariant = Color(0xFFC4C6D0),
    outline = Color(0xFF8E9199),
)

/**
 * Same accent colours as BlackColorScheme, but with a pure black background and darker surfaces.
 */
private val AmoledColorScheme = darkColorScheme(
    primary = Color(0xFF90CAF9),
    onPrimary = Color(0xFF0D47A1),
    secondary = Color(0xFFB0BEC5),
    onSecondary = Color(0xFF263238),
    tertiary = Color(0xFF80CBC4),
    background = Color(0xFF000000),
    onBackground = Color(0xFFE3E2E6),
    surface = Color(0xFF121212),
    onSurface = Color(0xFFE3E2E6),
    surfaceVariant = Color(0xFF1F1F1F),
    onSurfaceVariant = Color(0xFFC4C6D0),
    outline = Color(0xFF8E9199),
)

@Composable
fun ZenupTheme(
    theme: String = "dynamic",
    customPrimary: String? = null,
    customSecondary: String? = null,
    customBase: String = "black",
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // Dynamic colour schemes need API 31 (S). On older devices, "dynamic" falls back to the fixed
    // schemes.
    val dynamicColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    val darkTheme = isSystemInDarkTheme()

    // Declared as var because the custom branch below may replace it with a modified copy.
    var colorScheme = when (theme.lowercase()) {
        "black" -> BlackColorScheme
        "white" -> WhiteColorScheme
        "dynamic" -> {
            if (dynamicColor) {
                if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
            } else {
                if (darkTheme) BlackColorScheme else WhiteColorScheme
            }
        }
        "custom" -> {
            // Any base other than "white", including typos, gives the dark scheme.
            if (customBase.lowercase() == "white") WhiteColorScheme else BlackColorScheme
        }
        "amoled" -> AmoledColorScheme
        else -> {
            // Unrecognised names behave like "dynamic" on API 31 and above. On older devices, they
            // fall back to amoled rather than black or white.
            if (dynamicColor) {
                if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
            } else {
                AmoledColorScheme
            }
        }
    }

    // Custom colours override the base scheme; unparsable values fall back to the base colours
    if (theme.lowercase() == "custom" && (!customPrimary.isNullOrBlank() || !customSecondary.isNullOrBlank())) {
        // A failed parse only affects this one colour. For example, "#12" makes parseColor throw,
        // so primary keeps the base scheme's value. The secondary colour is parsed independently.
        val primaryColor = if (!customPrimary.isNullOrBlank()) {
            try { Color(android.graphics.Color.parseColor(customPrimary)) } catch (e: Exception) { colorScheme.primary }
        } else colorScheme.primary

        val secondaryColor = if (!customSecondary.isNullOrBlank()) {
            try { Color(android.graphics.Color.parseColor(customSecondary)) } catch (e: Exception) { colorScheme.secondary }
        } else colorScheme.secondary

        // The outline colour comes from the final primary colour: alpha 0.5 on a white base and
        // 0.3 otherwise. For example, primary "#FF5722" on a black base gives an orange outline at
        // 30% opacity.
        if (customBase.lowercase() == "white") {
            colorScheme = colorScheme.copy(
                primary = primaryColor,
                secondary = secondaryColor,
                outline = primaryColor.copy(alpha = 0.5f)
            )
        } else {
            colorScheme = colorScheme.copy(
                primary = primaryColor,
                secondary = secondaryColor,
                outline = primaryColor.copy(alpha = 0.3f)
            )
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
