package com.torririx.quran.ui.viewmodel

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/**
 * A reading theme: its colour, the page frame drawn behind the verses and the surah header frame.
 */
data class QuranThemeConfig(
    val id: Int,
    val themeName: String,
    @DrawableRes val verseFrame: Int,
    @DrawableRes val surahFrame: Int,
    val primaryColor: Color,
    val pinTint: Color?
)
