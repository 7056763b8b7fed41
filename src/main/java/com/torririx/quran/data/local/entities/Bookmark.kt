package com.torririx.quran.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id 0 lets Room assign the next id on insert; the assigned id is returned by addBookmark.
 */
@Entity(tableName = "bookmarks")
data class Bookmark(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val surahId: Int,
    val verseNumber: Int,
    val note: String? = null
)
