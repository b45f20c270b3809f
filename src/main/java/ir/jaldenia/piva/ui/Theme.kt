/*
 * Supplies a light Material 3 color scheme and a theme wrapper that applies it with right-to-left
 * layout to its content, plus a digit-conversion helper for strings.
 */
package ir.jaldenia.piva.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

val PivaGreen = Color(0xFF0E7C66)
val PivaGreenLight = Color(0xFFD7EFE8)
val CallRed = Color(0xFFE5484D)
val CallGreen = Color(0xFF22A06B)

/**
 * Roles not passed here keep the lightColorScheme defaults.
 */
private val Colors = lightColorScheme(
    primary = PivaGreen,
    onPrimary = Color.White,
    primaryContainer = PivaGreenLight,
    onPrimaryContainer = Color(0xFF00382D),
    secondary = Color(0xFF4A635B),
    background = Color(0xFFF6F8F7),
    surface = Color(0xFFF6F8F7),
    surfaceVariant = Color(0xFFE6ECEA),
    error = CallRed,
)

@Composable
fun PivaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors) {
        // Forces right-to-left layout whatever the device locale, so all wrapped content mirrors.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            content()
        }
    }
}

/* Replaces ASCII digits with Persian (Extended Arabic-Indic) digits */
fun String.faDigits(): String = map {
    // Adds the digit's offset from '0' to U+06F0, so '7' becomes U+06F7; every other character
    // passes through unchanged.
    if (it in '0'..'9') ('\u06F0' + (it - '0')) else it
}.joinToString("")
