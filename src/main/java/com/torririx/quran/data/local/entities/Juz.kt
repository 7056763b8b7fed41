package com.torririx.quran.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per juz, filled from QuranData, with the surah and verse where it starts.
 */
@Entity(tableName = "juzs")
data class Juz(
    @PrimaryKey val id: Int,
    val nameArabic: String,
    val startSurah: Int,
    val startVerse: Int
)
