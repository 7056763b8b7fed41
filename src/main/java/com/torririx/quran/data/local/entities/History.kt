package com.torririx.quran.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One reading session: verses startVerse to endVerse of a surah. id 0 lets Room assign it.
 */
@Entity(tableName = "history")
data class History(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val surahId: Int,
    val startVerse: Int,
    val endVerse: Int,
    val timestamp: Long = System.currentTimeMillis()
)
