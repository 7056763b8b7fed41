/*
 * Declares fixed, fully opaque ARGB color constants shared across the theme package; QuranTheme
 * uses Gold as the secondary color in both its light and dark schemes.
 */
package com.torririx.quran.ui.theme

import androidx.compose.ui.graphics.Color

// Islamic-themed colors
val IslamicGreen = Color(0xFF006400)
val DarkIslamicGreen = Color(0xFF004D00)
val Gold = Color(0xFFD4AF37)
val PurpleTheme = Color(0xFF6200EE)
val RedTheme = Color(0xFFB00020)
val BlueTheme = Color(0xFF018786)
val Cream = Color(0xFFFFFDD0)
val DarkGray = Color(0xFF1C1C1C)
val LightGray = Color(0xFFF5F5F5)

/**
 * Each 80 constant is a lighter tone of the same hue as its 40 counterpart.
 */
val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)
