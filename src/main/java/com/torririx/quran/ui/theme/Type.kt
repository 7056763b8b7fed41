package com.torririx.quran.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.torririx.quran.R

// Set of Material typography styles to start with
val Typography = Typography(
    bodyLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.5.sp
    )
)

// Arabic fonts
val RuqaaFont = FontFamily(
    Font(R.font.ruqaa)
)

val MonadiFont = FontFamily(
    Font(R.font.monadi)
)

val OthmaniFont = FontFamily(
    Font(R.font.othmani)
)

// Helper function to get Arabic font based on selection
fun getFontFamily(name: String): FontFamily {
    // Names are matched exactly, and anything else falls back to OthmaniFont.
    return when (name) {
        "رقعة" -> RuqaaFont
        "منادي" -> MonadiFont
        "عثماني" -> OthmaniFont
        else -> OthmaniFont
    }
}

// Map of Arabic digits
private val arabicDigitsMap = mapOf(
    '0' to '٠',
    '1' to '١',
    '2' to '٢',
    '3' to '٣',
    '4' to '٤',
    '5' to '٥',
    '6' to '٦',
    '7' to '٧',
    '8' to '٨',
    '9' to '٩'
)

// Function to convert English digits to Arabic digits
fun Int.toArabicDigits(): String {
    // Uses the decimal toString form, so 114 becomes "١١٤".
    return this.toString().toArabicDigits()
}

/**
 * Only ASCII 0-9 are replaced and other characters pass through, so "-12" becomes "-١٢".
 */
fun String.toArabicDigits(): String {
    return this.map { char ->
        arabicDigitsMap[char] ?: char
    }.joinToString("")
}
