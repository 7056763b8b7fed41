package com.torririx.quran.ui.viewmodel

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/**
 * A reading theme: its colour, the page frame drawn behind the verses and the surah header frame.
 */
data class QuranThemeConfig(
    val id: Int,
    val themeName: String,
    @DrawableRes val imageRes: Int,
    @DrawableRes val imageQuartRes: Int,
    val backgroundColor: Color,
    val pinTint: Color?
) {
    val primaryColor: Color get() = backgroundColor
    val verseFrame: Int get() = imageRes
    val surahFrame: Int get() = imageQuartRes
}
