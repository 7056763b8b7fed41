package com.torririx.quran.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per surah, filled from QuranData. juz is the juz in which the surah opens.
 */
@Entity(tableName = "surahs")
data class Surah(
    @PrimaryKey val id: Int,
    val nameArabic: String,
    val nameEnglish: String,
    val versesCount: Int,
    val revelationType: String,
    val juz: Int
)
