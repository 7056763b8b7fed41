package com.torririx.quran.data.local.entities

import androidx.room.Entity

/**
 * A verse is keyed by its surah and its number in that surah, so storing it again replaces it.
 */
@Entity(tableName = "verses", primaryKeys = ["surahId", "verseNumber"])
data class Verse(
    val surahId: Int,
    val verseNumber: Int,
    val textArabic: String,
    val juz: Int
)
