/*
 * Defines the Room database holding surahs, juz, verses, bookmarks and history, and hands out one
 * stored instance through getDatabase; callers reach the tables through quranDao on that instance.
 */
package com.torririx.quran.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.torririx.quran.data.local.dao.QuranDao
import com.torririx.quran.data.local.entities.Bookmark
import com.torririx.quran.data.local.entities.History
import com.torririx.quran.data.local.entities.Juz
import com.torririx.quran.data.local.entities.Surah
import com.torririx.quran.data.local.entities.Verse

@Database(entities = [Surah::class, Juz::class, Verse::class, Bookmark::class, History::class], version = 1, exportSchema = false)
abstract class QuranDatabase : RoomDatabase() {
    abstract fun quranDao(): QuranDao

    companion object {
        /**
         * Volatile makes a write to INSTANCE visible to threads reading it outside the lock.
         */
        @Volatile
        private var INSTANCE: QuranDatabase? = null

        fun getDatabase(context: Context): QuranDatabase {
            // A set INSTANCE returns without locking; otherwise the build runs under the
            // companion's lock.
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the database from holding an Activity, and
                // destructive fallback means a version change without a migration drops and
                // recreates the tables, losing bookmarks and history.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    QuranDatabase::class.java,
                    "quran_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
