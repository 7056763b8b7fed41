package com.torririx.quran.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.ColorUtils

// Extension function to darken a color
fun Color.darken(factor: Float = 0.3f): Color {
    // Scales each channel toward black and keeps alpha. A factor of 0.8 turns a red channel of 1.0
    // into 0.2. Factors outside 0..1 push channels out of range.
    return Color(
        red = this.red * (1 - factor),
        green = this.green * (1 - factor),
        blue = this.blue * (1 - factor),
        alpha = this.alpha
    )
}

// Extension function to lighten a color
fun Color.lighten(factor: Float = 0.3f): Color {
    // Moves each channel the given share of its distance to 1, so lighten(0.85f) takes a channel
    // of 0.0 to 0.85.
    return Color(
        red = this.red + (1 - this.red) * factor,
        green = this.green + (1 - this.green) * factor,
        blue = this.blue + (1 - this.blue) * factor,
        alpha = this.alpha
    )
}

// Generate theme colors based on primary color, handling light and dark modes
fun getThemeColors(primary: Color, isDark: Boolean): Pair<Color, Color> {
    val hsl = FloatArray(3)
    // hsl holds hue, saturation and lightness. Each branch edits a copy, so cardColor's changes
    // never reach tintedGray. Lightness is fixed per branch, so only hue and saturation follow
    // primary, and alpha is not carried over.
    ColorUtils.colorToHSL(primary.toArgb(), hsl)
    
    // Create a very light version of the primary color for card backgrounds
    val cardColor = if (isDark) {
        // For dark mode: very dark, slightly tinted with primary hue
        Color(ColorUtils.HSLToColor(hsl.copyOf().apply {
            this[1] *= 0.5f  // Reduce saturation
            this[2] = 0.08f  // Very low lightness (8%)
        }))
    } else {
        // For light mode: very light, slightly tinted with primary hue
        Color(ColorUtils.HSLToColor(hsl.copyOf().apply {
            this[1] *= 0.25f  // Reduce saturation even more
            this[2] = 0.96f  // High lightness (96%)
        }))
    }
    
    // Create a tinted shade for surfaces
    val tintedGray = if (isDark) {
        // For dark mode: dark gray with a hint of primary color
        Color(ColorUtils.HSLToColor(hsl.copyOf().apply {
            this[1] *= 0.5f  // Low saturation
            this[2] = 0.15f  // Low-medium lightness
        }))
    } else {
        // For light mode: dark, strongly tinted shade of the primary color
        Color(ColorUtils.HSLToColor(hsl.copyOf().apply {
            this[1] *= 0.9f  // High saturation
            this[2] = 0.25f  // Low lightness (25%)
        }))
    }
    
    // The first color is used as background and the second as surface. The light-mode surface is
    // dark, which is why both schemes use white onSurface.
    return Pair(cardColor, tintedGray)
}

@Composable
fun QuranTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    primaryColor: Color = Color(0xFFFFA500), // Default to orange if not provided
    content: @Composable () -> Unit
) {
    // Get theme colors based on the selected color and dark mode
    val (cardColor, tintedGray) = getThemeColors(primaryColor, darkTheme)
    
    // Create a custom light color scheme
    val lightColorScheme = lightColorScheme(
        primary = primaryColor,
        onPrimary = Color.White,
        secondary = Gold,
        background = cardColor,
        onBackground = primaryColor.darken(0.8f),
        surface = tintedGray,
        onSurface = Color.White,
        surfaceVariant = primaryColor.lighten(0.85f),
        outline = primaryColor.darken(0.3f),
    )
    
    // Create a custom dark color scheme
    val darkColorScheme = darkColorScheme(
        primary = primaryColor,
        onPrimary = Color.White,
        secondary = Gold,
        background = cardColor,
        onBackground = Color.White.copy(alpha = 0.9f),
        surface = tintedGray,
        onSurface = Color.White,
        surfaceVariant = tintedGray.lighten(0.1f),
        outline = primaryColor.lighten(0.4f),
    )

    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme else lightColorScheme,
        typography = Typography,
        content = content
    )
}
