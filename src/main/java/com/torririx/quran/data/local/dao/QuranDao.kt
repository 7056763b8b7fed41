package com.torririx.quran.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.torririx.quran.data.local.entities.Bookmark
import com.torririx.quran.data.local.entities.History
import com.torririx.quran.data.local.entities.Juz
import com.torririx.quran.data.local.entities.Surah
import com.torririx.quran.data.local.entities.Verse
import kotlinx.coroutines.flow.Flow

@Dao
interface QuranDao {
    @Query("SELECT * FROM surahs ORDER BY id")
    fun getAllSurahs(): Flow<List<Surah>>

    @Query("SELECT * FROM juzs ORDER BY id")
    fun getAllJuzs(): Flow<List<Juz>>

    @Query("SELECT * FROM bookmarks ORDER BY id DESC")
    fun getAllBookmarks(): Flow<List<Bookmark>>

    /** Newest first, so the first row is the last reading. */
    @Query("SELECT * FROM history ORDER BY timestamp DESC, id DESC")
    fun getRecentHistory(): Flow<List<History>>

    @Query("SELECT * FROM surahs WHERE nameArabic LIKE '%' || :query || '%' OR nameEnglish LIKE '%' || :query || '%' ORDER BY id")
    fun searchSurah(query: String): Flow<List<Surah>>

    @Query("SELECT * FROM verses WHERE surahId = :surahId ORDER BY verseNumber")
    fun getVersesForSurah(surahId: Int): Flow<List<Verse>>

    @Query("SELECT * FROM verses WHERE juz = :juzId ORDER BY surahId, verseNumber")
    fun getVersesForJuz(juzId: Int): Flow<List<Verse>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertVerses(verses: List<Verse>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(history: History): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addBookmark(bookmark: Bookmark): Long

    @Delete
    suspend fun removeBookmark(bookmark: Bookmark)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSurahs(surahs: List<Surah>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertJuzs(juzs: List<Juz>)

    @Query("SELECT COUNT(*) FROM verses")
    suspend fun getVersesCount(): Int
}
