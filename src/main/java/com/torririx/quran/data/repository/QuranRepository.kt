/*
 * Serves Quran text from the local DAO cache and falls back to the remote Quran API for a surah or
 * juz that is not fully cached, storing what it fetches; verses can also be loaded in bulk from
 * the API or from a JSON asset. Reading history and bookmarks go to the DAO first and are then
 * mirrored under the user's Firestore document, using the local row id as the document id, which
 * lets syncWithCloud read them back into the same rows. Each history save recomputes reading stats
 * and badge unlocks from the cached history and merges them into the user's profile document.
 * Profile, moderation and the shared duas feed, with its reports and reactions, work directly on
 * Firestore. Most methods that need the signed-in user return quietly when there is none, while
 * reportUser and reportDua record "guest" instead.
 */
package com.torririx.quran.data.repository

import com.torririx.quran.data.local.dao.QuranDao
import com.torririx.quran.data.local.entities.Bookmark
import com.torririx.quran.data.local.entities.History
import com.torririx.quran.data.local.entities.Juz
import com.torririx.quran.data.local.entities.Surah
import com.torririx.quran.data.local.entities.Verse
import com.torririx.quran.data.models.Badge
import com.torririx.quran.data.models.BadgeDetails
import com.torririx.quran.data.models.Dua
import com.torririx.quran.data.models.UserProfile
import com.torririx.quran.data.remote.AyahData
import com.torririx.quran.data.remote.JuzData
import com.torririx.quran.data.remote.JuzResponse
import com.torririx.quran.data.remote.QuranApi
import com.torririx.quran.data.remote.QuranResponse
import com.torririx.quran.data.remote.SurahData
import com.torririx.quran.data.remote.VerseResponse
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.gson.Gson
import java.util.Calendar
import kotlin.math.abs
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.tasks.await
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Built around the given DAO. The Firebase handles are taken from the default instances when the
 * repository is created.
 */
class QuranRepository(private val quranDao: QuranDao) {
    private val firestore = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    
    /**
     * The base URL comes from the quran.api.baseUrl system property, or the built-in default when
     * that property is unset. Gson converts the responses into the remote data classes.
     */
    private val api = Retrofit.Builder()
        .baseUrl(System.getProperty("quran.api.baseUrl", "https://api.alquran.cloud/v1/"))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(QuranApi::class.java)

    /**
     * These flows come straight from the DAO, so collectors see local changes, including rows
     * written by the methods below and by syncWithCloud.
     */
    val allSurahs: Flow<List<Surah>> = quranDao.getAllSurahs()
    val allJuzs: Flow<List<Juz>> = quranDao.getAllJuzs()
    val bookmarks: Flow<List<Bookmark>> = quranDao.getAllBookmarks()
    val history: Flow<List<History>> = quranDao.getRecentHistory()

    /**
     * The matching rules live in the DAO query; the query string is passed on unchanged.
     */
    fun searchSurah(query: String): Flow<List<Surah>> = quranDao.searchSurah(query)

    /**
     * Returns a VerseResponse in both cases: rebuilt from cached rows or as received from the API.
     * The rebuilt form can be told apart only by its "Local" placeholder names.
     */
    suspend fun getSurahVerses(surahId: Int): VerseResponse {
        // first() reads the current cached verses. Only the whole surah skips the network: a juz
        // may have cached just part of it.
        val localVerses = quranDao.getVersesForSurah(surahId).first()
        if (localVerses.isWholeSurah(surahId, quranDao.getAllSurahs().first())) {
            // Cached rows hold only surah, verse number, text and juz. The rebuilt ayah therefore
            // uses the verse number for both number and numberInSurah, and zero or false for every
            // other field, juz included.
            val ayahs = localVerses.map { 
                AyahData(
                    number = it.verseNumber,
                    text = it.textArabic,
                    numberInSurah = it.verseNumber,
                    juz = 0,
                    manzil = 0,
                    page = 0,
                    ruku = 0,
                    hizbQuarter = 0,
                    sajda = false
                )
            }
            // numberOfAyahs is the count of cached rows, which the check above guarantees is at
            // least the surah's versesCount.
            return VerseResponse(
                code = 200,
                status = "OK",
                data = SurahData(
                    number = surahId,
                    name = "Local",
                    englishName = "Local",
                    englishNameTranslation = "Local",
                    revelationType = "Local",
                    numberOfAyahs = ayahs.size,
                    ayahs = ayahs
                )
            )
        }
        
        // A network or parsing failure propagates to the caller, and nothing is written in that
        // case.
        val response = api.getSurah(surahId)
        val verses = response.data.ayahs.map { ayah ->
            Verse(
                surahId = surahId,
                verseNumber = ayah.numberInSurah,
                textArabic = ayah.text,
                juz = ayah.juz
            )
        }
        // Storing the fetched verses lets the next call for this surah pass the whole-surah check.
        // The response is returned as received.
        quranDao.insertVerses(verses)
        return response
    }

    suspend fun getJuzVerses(juzId: Int): JuzResponse {
        val localVerses = quranDao.getVersesForJuz(juzId).first()
        // Only the whole juz skips the network: its verses run from its start to the next juz's
        // start, counted by their position in the whole Quran. An opened surah caches only its part.
        val surahs = quranDao.getAllSurahs().first()
        val juzs = quranDao.getAllJuzs().first()
        // Gives the position of a juz's first verse in the whole Quran: the verse counts of every
        // earlier surah plus startVerse. For example, if the surahs before startSurah hold 7
        // verses and startVerse is 142, the position is 149.
        fun position(juz: Juz) = surahs.filter { it.id < juz.startSurah }.sumOf { it.versesCount } + juz.startVerse
        // A juz missing from the table starts at position 0.
        val juzStart = juzs.find { it.id == juzId }?.let(::position) ?: 0
        // The last juz has no successor, so its end is one past the total verse count. For
        // example, a total of 500 gives 501.
        val nextJuzStart = juzs.find { it.id == juzId + 1 }?.let(::position) ?: (surahs.sumOf { it.versesCount } + 1)
        // Enough rows means at least the span from this juz's start to the next one's; starts of
        // 149 and 260 need 111 rows. The isNotEmpty check matters while the surah and juz tables
        // are empty, because the span could then be 0.
        if (localVerses.isNotEmpty() && localVerses.size >= nextJuzStart - juzStart) {
            // Each rebuilt ayah carries a placeholder SurahData that holds only the surah id, so
            // callers can still tell which surah a verse belongs to.
            val ayahs = localVerses.map {
                AyahData(
                    number = it.verseNumber,
                    text = it.textArabic,
                    numberInSurah = it.verseNumber,
                    juz = it.juz,
                    manzil = 0,
                    page = 0,
                    ruku = 0,
                    hizbQuarter = 0,
                    sajda = false,
                    surah = SurahData(it.surahId, "Local", "Local", "Local", "Local", 0, emptyList())
                )
            }
            return JuzResponse(
                code = 200, 
                status = "OK", 
                data = JuzData(juzId, ayahs)
            )
        }

        // Juz verses span several surahs, so each row takes its surah number from its ayah. An
        // ayah without a surah is stored under surah 0.
        val response = api.getJuz(juzId)
        val verses = response.data.ayahs.map { ayah ->
            Verse(
                surahId = ayah.surah?.number ?: 0,
                verseNumber = ayah.numberInSurah,
                textArabic = ayah.text,
                juz = ayah.juz
            )
        }
        // These rows also fill part of each surah they touch, which is why getSurahVerses checks
        // for the whole surah rather than for any rows.
        quranDao.insertVerses(verses)
        return response
    }

    suspend fun downloadAllVerses(onProgress: (Int) -> Unit) {
        // Covers surahs 1 to 114. Each surah has its own try, so a failure skips only that surah
        // and its onProgress call. Wholly cached surahs are not refetched but are still reported.
        val surahs = quranDao.getAllSurahs().first()
        for (i in 1..114) {
            try {
                val verses = quranDao.getVersesForSurah(i).first()
                if (!verses.isWholeSurah(i, surahs)) {
                    val response = api.getSurah(i)
                    val versesToInsert = response.data.ayahs.map { ayah ->
                        Verse(
                            surahId = i,
                            verseNumber = ayah.numberInSurah,
                            textArabic = ayah.text,
                            juz = ayah.juz
                        )
                    }
                    quranDao.insertVerses(versesToInsert)
                }
                // onProgress receives the number of the surah just handled (1 to 114), not a
                // fraction. A caller that wants a percentage divides by 114.
                onProgress(i)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** True when every verse of the surah is cached; a surah missing from [surahs] needs one row. */
    private fun List<Verse>.isWholeSurah(surahId: Int, surahs: List<Surah>): Boolean =
        isNotEmpty() && size >= (surahs.find { it.id == surahId }?.versesCount ?: 0)

    /**
     * Saves a reading session locally, mirrors it to Firestore, then recomputes stats and badges,
     * in that order.
     */
    suspend fun addHistory(history: History) {
        // Deduplication/Throttling logic: 
        // If the same surah was saved in the last 60 minutes, update it instead of inserting a new one
        val recent = quranDao.getRecentHistory().first()
        // 3,600,000 ms is 60 minutes. Only the rows returned by getRecentHistory are searched, and
        // the first match in their order is taken.
        val lastMatch = recent.firstOrNull { it.surahId == history.surahId && (System.currentTimeMillis() - it.timestamp) < 3600000 }
        
        // The copy keeps the matched row's id and startVerse and takes only the new endVerse and a
        // fresh timestamp. A session resumed within the hour therefore extends the earlier entry
        // instead of adding one.
        val updated = lastMatch?.copy(
            endVerse = history.endVerse,
            timestamp = System.currentTimeMillis()
        )
        // The Firestore document id is the local row id: the kept id for an update, or the value
        // insertHistory returns for a new row. syncWithCloud turns these ids back into row ids
        // with toLong.
        val docId = if (updated != null) {
            quranDao.insertHistory(updated)
            updated.id.toString()
        } else {
            quranDao.insertHistory(history).toString()
        }
        val saved = updated ?: history

        auth.currentUser?.uid?.let { uid ->
            val historyMap = hashMapOf(
                "surahId" to saved.surahId,
                "startVerse" to saved.startVerse,
                "endVerse" to saved.endVerse,
                "timestamp" to saved.timestamp
            )
            // The set is not awaited, so the badge check below does not wait for the cloud write
            // and does not see it fail. Signed-out users skip the write entirely.
            firestore.collection("users").document(uid)
                .collection("history").document(docId)
                .set(historyMap)
        }
        
        // After updating history, check for badge unlocks
        syncStatsAndBadges()
    }

    /**
     * Recomputes reading stats from the cached history and bookmarks and merges them into the
     * user's document. The badge list is written only if some badge became unlocked. Does nothing
     * when signed out or when the profile cannot be read.
     */
    suspend fun syncStatsAndBadges() {
        val uid = auth.currentUser?.uid ?: return
        val allHistory = quranDao.getRecentHistory().first()
        val allBookmarks = quranDao.getAllBookmarks().first()
        // getUserProfile may create the profile document first. The badge list below always holds
        // parseBadges' ids 1 to 20.
        val profile = getUserProfile() ?: return
        
        val currentBadges = profile.badges.toMutableList()
        var changed = false

        // Unlocks only a badge that is in the list and still locked, and sets changed to record
        // that a write is needed. Badges are never locked again here.
        fun unlock(id: String) {
            val idx = currentBadges.indexOfFirst { it.id == id }
            if (idx != -1 && !currentBadges[idx].isUnlocked) {
                currentBadges[idx] = currentBadges[idx].copy(isUnlocked = true)
                changed = true
            }
        }

        // Basic Stats
        val uniqueSurahs = allHistory.map { it.surahId }.distinct()
        // Each entry counts its inclusive verse span in either direction: start 5, end 12 gives 8,
        // and so does start 12, end 5.
        val totalVerses = allHistory.sumOf { abs(it.endVerse - it.startVerse) + 1 }
        
        // Calculate Reading Streak
        // Local days since 1970, so the count runs on across a new year and years never merge.
        val uniqueDays = allHistory.map { 
            // Adds the zone and daylight offsets in effect at that moment before dividing by
            // 86,400,000 ms. This turns the UTC time into a local day number, so two readings on
            // the same local date map to the same number.
            val cal = Calendar.getInstance().apply { timeInMillis = it.timestamp }
            (it.timestamp + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 86_400_000L
        }.distinct().sortedDescending()
        
        // Counts consecutive days backwards from the latest reading day, which need not be today:
        // days 300, 299, 298, 296 give 3. Duplicates were removed above, so each step of exactly 1
        // extends the streak and the first gap ends it.
        var streak = 0
        if (uniqueDays.isNotEmpty()) {
            streak = 1
            for (i in 0 until uniqueDays.size - 1) {
                if (uniqueDays[i] - uniqueDays[i+1] == 1L) streak++ else break
            }
        }

        // Update stats in Firestore
        val statsMap = hashMapOf(
            "totalVersesRead" to totalVerses,
            "totalSurahsRead" to uniqueSurahs.size,
            "readingStreak" to streak,
            "lastReadDate" to System.currentTimeMillis()
        )
        // The merge keeps the profile's other fields. This write is not awaited.
        firestore.collection("users").document(uid).set(statsMap, SetOptions.merge())

        // Checking Unlock Conditions
        if (totalVerses >= 100) unlock("1")
        // Badge ids are matched as strings to those built in parseBadges. Every condition is
        // checked on its own, so one call can unlock several badges.
        if (uniqueSurahs.contains(2)) unlock("2")
        if (uniqueSurahs.contains(67)) unlock("3")
        if (streak >= 7) unlock("4")
        
        // Time based (checking if any reading happened at dawn)
        val hasDawnReading = allHistory.any { 
            // HOUR_OF_DAY uses the device's current time zone, so 4..6 covers 04:00 to 06:59 local
            // time.
            val hour = Calendar.getInstance().apply { timeInMillis = it.timestamp }.get(Calendar.HOUR_OF_DAY)
            hour in 4..6 // Dawn
        }
        if (hasDawnReading) unlock("5")

        if (streak >= 3) unlock("6")
        if (uniqueSurahs.size >= 10) unlock("7")
        
        // Night Owl (late night, 23:00 to 02:59)
        if (allHistory.any { 
            val hour = Calendar.getInstance().apply { timeInMillis = it.timestamp }.get(Calendar.HOUR_OF_DAY)
            // Matches hours 0, 1, 2 and 23. The hour is never negative, so hour <= 2 means 0 to 2.
            hour <= 2 || hour >= 23 
        }) unlock("8")

        // Variety (read all surahs)
        if (uniqueSurahs.size >= 114) unlock("9")

        // The surah-count thresholds in this method are 7, 10, 11, 30, 50, 60 and 114 distinct
        // surah ids in the history rows.
        if (uniqueSurahs.size >= 11) unlock("10")
        if (uniqueSurahs.size >= 7) unlock("11")
        if (uniqueSurahs.size >= 50) unlock("12")

        // Reading at the same hour of day on at least 3 different days
        val dayHourPairs = allHistory.map { 
            val cal = Calendar.getInstance().apply { timeInMillis = it.timestamp }
            // The day key is year * 1000 + day of year. Day of year never exceeds 366, so two
            // different days never share a key; day 33 of year Y gives Y * 1000 + 33.
            cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR) to cal.get(Calendar.HOUR_OF_DAY)
        }.distinct()
        // distinct leaves one pair per day and hour, so grouping by hour and counting gives the
        // number of different days read in that hour. Several readings in one hour of one day
        // count once.
        if (dayHourPairs.groupBy { it.second }.any { it.value.size >= 3 }) unlock("13")

        if (uniqueSurahs.size >= 60) unlock("14")
        
        if (totalVerses >= 500) unlock("15")
        
        // Surahs 2, 3 and 4 all read
        if (uniqueSurahs.containsAll(listOf(2, 3, 4))) unlock("16")

        // Social Badges
        if (allBookmarks.size >= 10) unlock("17")
        // totalReactions comes from the profile document, which reactToDua raises and lowers for
        // the dua's owner.
        if (profile.totalReactions >= 50) unlock("18")

        // This span has no +1, so one entry must reach a difference of 101, for example start 1
        // and end 102.
        if (allHistory.any { abs(it.endVerse - it.startVerse) > 100 }) unlock("19")
        if (uniqueSurahs.size >= 30) unlock("20")

        // The whole 20-badge list is written, not just the badges that changed.
        if (changed) updateBadges(currentBadges)
    }

    /**
     * The local insert comes first because its returned id becomes the Firestore document id.
     * removeBookmark and syncWithCloud depend on that match.
     */
    suspend fun addBookmark(bookmark: Bookmark) {
        val id = quranDao.addBookmark(bookmark)
        auth.currentUser?.uid?.let { uid ->
            val bookmarkMap = hashMapOf(
                "surahId" to bookmark.surahId,
                "verseNumber" to bookmark.verseNumber,
                "note" to bookmark.note
            )
            // Not awaited. Signed-out users get only the local row.
            firestore.collection("users").document(uid)
                .collection("bookmarks").document(id.toString())
                .set(bookmarkMap)
        }
    }

    /**
     * Deletes the cloud document whose id equals bookmark.id, so the bookmark passed in must carry
     * the id the DAO assigned when it was added.
     */
    suspend fun removeBookmark(bookmark: Bookmark) {
        quranDao.removeBookmark(bookmark)
        auth.currentUser?.uid?.let { uid ->
            firestore.collection("users").document(uid)
                .collection("bookmarks").document(bookmark.id.toString())
                .delete()
        }
    }

    /**
     * Pulls history and bookmarks from Firestore into the DAO; local rows that have no cloud copy
     * are left as they are. Each collection has its own try, so a failure while reading history
     * does not stop the bookmarks.
     */
    suspend fun syncWithCloud() {
        val uid = auth.currentUser?.uid ?: return
        
        // Sync History
        try {
            val historyRef = firestore.collection("users").document(uid).collection("history")
            // One-time read; await suspends until Firestore answers or throws.
            val snapshot = historyRef.get().await()
            
            // doc.id.toLong() throws on a non-numeric id. The catch then ends the history pass and
            // keeps the rows already inserted.
            for (doc in snapshot.documents) {
                // Missing fields default to 0, and a missing timestamp defaults to the current
                // time. The document id is the row id, so a later sync replaces the same row.
                val history = History(
                    id = doc.id.toLong(),
                    surahId = doc.getLong("surahId")?.toInt() ?: 0,
                    startVerse = doc.getLong("startVerse")?.toInt() ?: 0,
                    endVerse = doc.getLong("endVerse")?.toInt() ?: 0,
                    timestamp = doc.getLong("timestamp") ?: System.currentTimeMillis()
                )
                quranDao.insertHistory(history)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Sync Bookmarks
        try {
            val bookmarkRef = firestore.collection("users").document(uid).collection("bookmarks")
            val snapshot = bookmarkRef.get().await()
            
            for (doc in snapshot.documents) {
                // A missing note stays null and missing numbers default to 0. The same non-numeric
                // id rule ends the bookmark pass.
                val bookmark = Bookmark(
                    id = doc.id.toLong(),
                    surahId = doc.getLong("surahId")?.toInt() ?: 0,
                    verseNumber = doc.getLong("verseNumber")?.toInt() ?: 0,
                    note = doc.getString("note")
                )
                quranDao.addBookmark(bookmark)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the surah and juz tables that the cache checks read verse counts from. While those
     * tables are empty, the checks accept any non-empty set of cached rows.
     */
    suspend fun populateInitialData(surahs: List<Surah>, juzs: List<Juz>) {
        quranDao.insertSurahs(surahs)
        quranDao.insertJuzs(juzs)
    }

    /**
     * Judged only by the verse count; surahs or juzs may already be present.
     */
    suspend fun isDatabaseEmpty(): Boolean = quranDao.getVersesCount() == 0

    /**
     * Parses a whole-Quran JSON string shaped like QuranResponse and inserts every verse in one
     * insertVerses call. A parse error is printed and nothing is inserted; an insert error is also
     * printed.
     */
    suspend fun populateVersesFromAsset(jsonString: String) {
        try {
            val quranResponse = Gson().fromJson(jsonString, QuranResponse::class.java)
            val verses = mutableListOf<Verse>()
            quranResponse.data.surahs.forEach { surah ->
                surah.ayahs.forEach { ayah ->
                    verses.add(
                        Verse(
                            surahId = surah.number,
                            verseNumber = ayah.numberInSurah,
                            textArabic = ayah.text,
                            juz = ayah.juz
                        )
                    )
                }
            }
            quranDao.insertVerses(verses)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Null when signed out, or when getUserProfileById fails.
     */
    suspend fun getUserProfile(): UserProfile? {
        val uid = auth.currentUser?.uid ?: return null
        return getUserProfileById(uid)
    }

    /**
     * The uid is read once, when the flow is built, so a later sign-in or sign-out does not switch
     * documents. A flow built while signed out emits a single null.
     */
    fun getUserProfileFlow(): Flow<UserProfile?> {
        val uid = auth.currentUser?.uid ?: return flowOf(null)
        return callbackFlow {
            val reg = firestore.collection("users").document(uid)
                .addSnapshotListener { document, e ->
                    if (e != null) {
                        // A listener error ends the flow with that exception, which collectors
                        // then receive.
                        close(e)
                        return@addSnapshotListener
                    }
                    if (document != null && document.exists()) {
                        // Emits a freshly mapped profile on every document change, and null while
                        // the document is missing. trySend does not suspend the listener; it drops
                        // the value if the buffer is full.
                        trySend(mapDocToUserProfile(document))
                    } else {
                        trySend(null)
                    }
                }
            // Keeps the flow open until the collector cancels, then detaches the snapshot
            // listener.
            awaitClose { reg.remove() }
        }
    }

    /**
     * Reads a user's document. If it does not exist, writes the starting fields and returns a
     * profile built from UserProfile's defaults plus the uid, photo "p_1" and the join date. Any
     * exception from the read or the write is printed and gives null.
     */
    suspend fun getUserProfileById(uid: String): UserProfile? {
        try {
            val document = firestore.collection("users").document(uid).get().await()
            if (document.exists()) {
                return mapDocToUserProfile(document)
            } else {
                // Initialize new profile if not exists
                val initial = UserProfile(userId = uid, photoUrl = "p_1", joinDate = System.currentTimeMillis())
                val initMap = hashMapOf(
                    "joinDate" to initial.joinDate,
                    "photoUrl" to "p_1",
                    "totalDuas" to 0,
                    "totalReactions" to 0,
                    "totalVersesRead" to 0,
                    "totalSurahsRead" to 0,
                    "khatamCount" to 0,
                    "readingStreak" to 0
                )
                // The merge leaves alone any fields another writer added in the meantime. await
                // makes the method return only after the write succeeds.
                firestore.collection("users").document(uid).set(initMap, SetOptions.merge()).await()
                return initial
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Every field has a fallback, so a partial document still maps. A missing joinDate becomes the
     * current time rather than 0.
     */
    private fun mapDocToUserProfile(doc: DocumentSnapshot): UserProfile {
        return UserProfile(
            userId = doc.id,
            displayName = doc.getString("displayName") ?: "",
            email = doc.getString("email") ?: "",
            photoUrl = doc.getString("photoUrl") ?: "",
            status = doc.getString("status") ?: "قارئ مستمر",
            spiritualState = doc.getString("spiritualState") ?: "",
            isAdmin = doc.getBoolean("isAdmin") ?: false,
            isBlocked = doc.getBoolean("isBlocked") ?: false,
            profanityAttempts = doc.getLong("profanityAttempts")?.toInt() ?: 0,
            profanityBlockExpiry = doc.getLong("profanityBlockExpiry") ?: 0L,
            badges = parseBadges(doc.get("badges") as? List<Map<String, Any>>),
            featuredBadges = (doc.get("featuredBadges") as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
            blockedUsers = (doc.get("blockedUsers") as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
            lastUsernameChange = doc.getLong("lastUsernameChange") ?: 0L,
            joinDate = doc.getLong("joinDate") ?: System.currentTimeMillis(),
            totalDuas = doc.getLong("totalDuas")?.toInt() ?: 0,
            totalReactions = doc.getLong("totalReactions")?.toInt() ?: 0,
            totalVersesRead = doc.getLong("totalVersesRead")?.toInt() ?: 0,
            totalSurahsRead = doc.getLong("totalSurahsRead")?.toInt() ?: 0,
            khatamCount = doc.getLong("khatamCount")?.toInt() ?: 0,
            readingStreak = doc.getLong("readingStreak")?.toInt() ?: 0,
            lastReadDate = doc.getLong("lastReadDate") ?: 0L
        )
    }

    /**
     * Always returns badges "1" to "20" in that order. Titles and descriptions come from
     * BadgeDetails.info, with a numbered fallback title. From the stored list only isUnlocked is
     * taken, matched on the id string, so stored entries with other ids are dropped.
     */
    private fun parseBadges(badgesList: List<Map<String, Any>>?): List<Badge> {
        val defaultBadges = (1..20).map { 
            val idStr = it.toString()
            val info = BadgeDetails.info[idStr] ?: ("وسام $idStr" to "")
            Badge(id = idStr, title = info.first, isUnlocked = false, description = info.second) 
        }
        if (badgesList == null) return defaultBadges
        
        // Merge with existing
        return defaultBadges.map { defaultBadge ->
            val match = badgesList.find { it["id"] == defaultBadge.id }
            if (match != null) {
                // A stored entry whose isUnlocked is missing or not a Boolean counts as locked.
                defaultBadge.copy(isUnlocked = match["isUnlocked"] as? Boolean ?: false)
            } else defaultBadge
        }
    }

    /**
     * Replaces the stored badges array with the id, title and isUnlocked of each badge.
     * Descriptions are not stored because parseBadges rebuilds them.
     */
    suspend fun updateBadges(badges: List<Badge>) {
        val uid = auth.currentUser?.uid ?: return
        val badgeMapList = badges.map { 
            mapOf(
                "id" to it.id, 
                "title" to it.title, 
                "isUnlocked" to it.isUnlocked
            ) 
        }
        val updateData = hashMapOf<String, Any>("badges" to badgeMapList)
        firestore.collection("users").document(uid)
            .set(updateData, SetOptions.merge()).await()
    }

    /**
     * This and the update methods after it merge one or two fields into the user's document and
     * await the write. They do nothing when signed out, and a failed write throws to the caller.
     */
    suspend fun updateSpiritualState(state: String) {
        val uid = auth.currentUser?.uid ?: return
        val updateData = hashMapOf<String, Any>("spiritualState" to state)
        firestore.collection("users").document(uid)
            .set(updateData, SetOptions.merge()).await()
    }

    /**
     * lastUsernameChange is set to the current time together with the new name.
     */
    suspend fun updateDisplayName(newName: String) {
        val uid = auth.currentUser?.uid ?: return
        val updateData = hashMapOf<String, Any>(
            "displayName" to newName,
            "lastUsernameChange" to System.currentTimeMillis()
        )
        firestore.collection("users").document(uid)
            .set(updateData, SetOptions.merge()).await()
    }

    suspend fun updatePhotoUrl(photoUrl: String) {
        val uid = auth.currentUser?.uid ?: return
        val updateData = hashMapOf<String, Any>("photoUrl" to photoUrl)
        firestore.collection("users").document(uid)
            .set(updateData, SetOptions.merge()).await()
    }

    suspend fun updateFeaturedBadges(badgeIds: List<String>) {
        val uid = auth.currentUser?.uid ?: return
        val updateData = hashMapOf<String, Any>("featuredBadges" to badgeIds)
        firestore.collection("users").document(uid)
            .set(updateData, SetOptions.merge()).await()
    }

    /**
     * Copies the signed-in account's photo into the profile. reload runs first so that
     * providerData reflects the latest account data.
     */
    suspend fun syncProfileWithGoogle() {
        val firebaseUser = auth.currentUser ?: return
        firebaseUser.reload().await() // Refresh the user object from Firebase servers
        
        val uid = firebaseUser.uid
        
        // Find Google provider data to get the most recent photo
        val googleProvider = firebaseUser.providerData.find { it.providerId == "google.com" }
        
        // Prefers the Google provider's photo, then the account photo, then an empty string.
        val googlePhoto = googleProvider?.photoUrl?.toString() ?: firebaseUser.photoUrl?.toString() ?: ""
        
        // Ensure high quality photo
        val highResPhoto = if (googlePhoto.contains("googleusercontent.com") && !googlePhoto.contains("=s")) {
            "$googlePhoto=s400-c"
        } else {
            googlePhoto
        }
        
        // The "=s400-c" suffix is added only to googleusercontent.com URLs that do not already
        // contain "=s". An empty URL leaves the stored photo unchanged.
        if (highResPhoto.isNotEmpty()) {
            val updateData = hashMapOf<String, Any>("photoUrl" to highResPhoto)
            
            firestore.collection("users").document(uid)
                .set(updateData, SetOptions.merge()).await()
        }
    }

    suspend fun reportUser(targetUserId: String, reason: String) {
        val uid = auth.currentUser?.uid ?: "guest"
        val reportData = hashMapOf(
            "reporterId" to uid,
            "reportedId" to targetUserId,
            "reason" to reason,
            "timestamp" to System.currentTimeMillis()
        )
        firestore.collection("reports").add(reportData).await()
    }

    /**
     * arrayUnion adds the id only if it is absent, and arrayRemove removes every copy. update
     * fails if the user's document does not exist yet.
     */
    suspend fun blockUser(targetUserId: String, block: Boolean) {
        val uid = auth.currentUser?.uid ?: return
        val userRef = firestore.collection("users").document(uid)
        
        if (block) {
            userRef.update("blockedUsers", FieldValue.arrayUnion(targetUserId)).await()
        } else {
            userRef.update("blockedUsers", FieldValue.arrayRemove(targetUserId)).await()
        }
    }

    // Admin actions
    suspend fun adminBlockUser(targetUserId: String, block: Boolean) {
        // Sets or clears isBlocked on another user's document; getSystemRestrictedUsers queries
        // this field.
        firestore.collection("users").document(targetUserId).update("isBlocked", block).await()
    }

    /**
     * currentAttempts is the count the caller knows. The stored value becomes that plus one, not a
     * server-side increment.
     */
    suspend fun recordProfanityAttempt(uid: String, currentAttempts: Int) {
        val newAttempts = currentAttempts + 1
        val updateData = hashMapOf<String, Any>("profanityAttempts" to newAttempts)
        
        // If 4 attempts, block for 5 days (5 * 24 * 60 * 60 * 1000 = 432,000,000ms)
        if (newAttempts >= 4) {
            // From the fourth attempt on, each further attempt sets the expiry to five days from
            // now again. If attempts 4 and 5 come a day apart, the block ends five days after the
            // fifth.
            val fiveDaysInMs = 5 * 24 * 60 * 60 * 1000L
            updateData["profanityBlockExpiry"] = System.currentTimeMillis() + fiveDaysInMs
        }
        
        firestore.collection("users").document(uid).set(updateData, SetOptions.merge()).await()
    }

    /**
     * Clears both fields. An expiry of 0 is never greater than the current time, so the user drops
     * out of the profanity query in getSystemRestrictedUsers.
     */
    suspend fun resetProfanityAttempts(uid: String) {
        val updateData = hashMapOf<String, Any>(
            "profanityAttempts" to 0,
            "profanityBlockExpiry" to 0L
        )
        firestore.collection("users").document(uid).set(updateData, SetOptions.merge()).await()
    }

    /**
     * Lists users with an unexpired profanity block or an admin block. The two results are joined
     * and deduplicated by document id, since one user can match both queries, and each profile is
     * then read again through getUserProfileById. A user whose read gives null is left out, and
     * any exception from the queries gives an empty list.
     */
    suspend fun getSystemRestrictedUsers(): List<UserProfile> {
        val users = mutableListOf<UserProfile>()
        try {
            // Profanity restrictions
            val now = System.currentTimeMillis()
            val profanitySnapshot = firestore.collection("users")
                .whereGreaterThan("profanityBlockExpiry", now)
                .get().await()
            
            // Admin blocks
            val adminSnapshot = firestore.collection("users")
                .whereEqualTo("isBlocked", true)
                .get().await()
                
            val allDocs = (profanitySnapshot.documents + adminSnapshot.documents).distinctBy { it.id }
            
            for (doc in allDocs) {
                val user = getUserProfileById(doc.id)
                if (user != null) users.add(user)
            }
        } catch (e: Exception) {
            return emptyList()
        }
        return users
    }

    /**
     * Streams duas from the last 24 hours (86,400,000 ms, within Int range), newest first. The
     * cut-off is computed once when collection starts and does not move while the listener stays
     * attached.
     */
    fun getDuas(): Flow<List<Dua>> = callbackFlow {
        val twentyFourHoursAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000)
        
        val subscription = firestore.collection("duas")
            .whereGreaterThan("timestamp", twentyFourHoursAgo)
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    close(error)
                    return@addSnapshotListener
                }
                // Each snapshot rebuilds the full list, and a null snapshot gives an empty list.
                val duas = snapshot?.documents?.mapNotNull { doc ->
                    try {
                        // Safely parse timestamp which could be Long or other numeric types
                        val timestampRaw = doc.get("timestamp")
                        val timestamp = when (timestampRaw) {
                            is Long -> timestampRaw
                            is Number -> timestampRaw.toLong()
                            else -> 0L
                        }
                        
                        val rawReactions = doc.get("reactions") as? Map<*, *>
                        // Entries with a non-string key or a non-numeric count are dropped, and
                        // counts are truncated to Int.
                        val reactions = rawReactions?.mapNotNull { 
                            val key = it.key as? String ?: return@mapNotNull null
                            val value = (it.value as? Number)?.toInt() ?: return@mapNotNull null
                            key to value
                        }?.toMap() ?: emptyMap()
                        
                        val rawUserReactions = doc.get("userReactions") as? Map<*, *>
                        // Maps a user id to the single reaction type that user chose, in the form
                        // reactToDua writes.
                        val userReactions = rawUserReactions?.mapNotNull { 
                            val key = it.key as? String ?: return@mapNotNull null
                            val value = it.value as? String ?: return@mapNotNull null
                            key to value
                        }?.toMap() ?: emptyMap()
                        
                        Dua(
                            id = doc.id,
                            content = doc.getString("content") ?: "",
                            timestamp = timestamp, 
                            userId = doc.getString("userId") ?: "",
                            userName = doc.getString("userName") ?: "",
                            userPhotoUrl = doc.getString("userPhotoUrl") ?: "",
                            reactions = reactions,
                            userReactions = userReactions,
                            reportCount = doc.getLong("reportCount")?.toInt() ?: 0,
                            reportedBy = (doc.get("reportedBy") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
                        )
                    } catch (e: Exception) {
                        null // Skip malformed documents rather than crashing the entire list
                    }
                } ?: emptyList()
                trySend(duas)
            }
        awaitClose { subscription.remove() }
    }

    /**
     * Posts a dua with empty reaction and report fields. When signed out, the author id is empty,
     * the name falls back to the default and the profile counter is not touched. getUserProfile
     * may create the profile document first.
     */
    suspend fun addDua(content: String) {
        val userProfile = getUserProfile()
        val uid = auth.currentUser?.uid ?: ""
        val photoUrl = userProfile?.photoUrl ?: ""
        val userName = userProfile?.displayName ?: "مستخدم"

        val duaData = hashMapOf(
            "content" to content,
            "timestamp" to System.currentTimeMillis(),
            "userId" to uid,
            "userName" to userName,
            "userPhotoUrl" to photoUrl,
            "reactions" to emptyMap<String, Int>(),
            "userReactions" to emptyMap<String, String>(),
            "reportCount" to 0,
            "reportedBy" to emptyList<String>()
        )
        // add is awaited. The totalDuas increment that follows is not awaited.
        firestore.collection("duas").add(duaData).await()
        
        // Update stats in profile
        if (uid.isNotEmpty()) {
            firestore.collection("users").document(uid)
                .update("totalDuas", FieldValue.increment(1))
        }
    }

    /**
     * Rewrites only the content; the timestamp, reactions and reports stay as they are.
     */
    suspend fun updateDua(duaId: String, content: String) {
        firestore.collection("duas").document(duaId)
            .update("content", content)
            .await()
    }

    /**
     * Deleting a dua does not lower its author's totalDuas.
     */
    suspend fun deleteDua(duaId: String) {
        firestore.collection("duas").document(duaId)
            .delete()
            .await()
    }

    /**
     * Counts a report inside a transaction so that concurrent reports read and write a consistent
     * reportCount. Firestore may rerun this block when it meets contention.
     */
    suspend fun reportDua(duaId: String, type: String) {
        val uid = auth.currentUser?.uid ?: "guest"
        val duaRef = firestore.collection("duas").document(duaId)

        firestore.runTransaction { transaction ->
            val snapshot = transaction.get(duaRef)
            // If the dua is already gone, the transaction ends without writing anything.
            if (!snapshot.exists()) return@runTransaction

            // Check if user already reported this dua
            val reportedBy = (snapshot.get("reportedBy") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
            // Repeat reports are ignored only for signed-in users. Each guest report counts and
            // adds another "guest" entry.
            if (uid != "guest" && reportedBy.contains(uid)) {
                // Return silently if already reported
                return@runTransaction
            }

            val currentReports = snapshot.getLong("reportCount") ?: 0L
            val newReports = currentReports + 1L

            // The tenth counted report deletes the dua instead of updating it: a reportCount of 9
            // becomes 10 and triggers the delete.
            if (newReports >= 10L) {
                transaction.delete(duaRef)
            } else {
                val updatedReportedBy = reportedBy.toMutableList()
                updatedReportedBy.add(uid)
                transaction.update(duaRef, "reportCount", newReports)
                transaction.update(duaRef, "reportedBy", updatedReportedBy)
            }

            // Log the report
            val reportLog = hashMapOf(
                "reporterId" to uid,
                "duaId" to duaId,
                "reportType" to type,
                "timestamp" to System.currentTimeMillis()
            )
            // document() with no id yields a new auto id. A log is written for every counted
            // report, including the one that deletes the dua.
            transaction.set(firestore.collection("dua_reports").document(), reportLog)
        }.await()
    }

    /**
     * Toggles or switches the signed-in user's reaction in one transaction. The owner's
     * totalReactions moves by one only when a first reaction is added or an existing one is
     * removed.
     */
    suspend fun reactToDua(duaId: String, reactionType: String) {
        val uid = auth.currentUser?.uid ?: return
        val duaRef = firestore.collection("duas").document(duaId)

        firestore.runTransaction { transaction ->
            val snapshot = transaction.get(duaRef)
            val ownerId = snapshot.getString("userId") ?: ""
            
            val rawReactions = snapshot.get("reactions") as? Map<*, *>
            val reactions = rawReactions?.mapNotNull {
                val key = it.key as? String ?: return@mapNotNull null
                val value = (it.value as? Number)?.toLong() ?: return@mapNotNull null
                key to value
            }?.toMap()?.toMutableMap() ?: mutableMapOf()
            
            val rawUserReactions = snapshot.get("userReactions") as? Map<*, *>
            val userReactions = rawUserReactions?.mapNotNull {
                val key = it.key as? String ?: return@mapNotNull null
                val value = it.value as? String ?: return@mapNotNull null
                key to value
            }?.toMap()?.toMutableMap() ?: mutableMapOf()

            val currentReaction = userReactions[uid]
            var reactionChange = 0L

            // Choosing the same type again removes it: a count of 3 becomes 2. A missing count
            // defaults to 1, so it lands on 0.
            if (currentReaction == reactionType) {
                // User is removing their reaction
                userReactions.remove(uid)
                reactions[reactionType] = (reactions[reactionType] ?: 1L) - 1L
                reactionChange = -1L
            } else {
                // User is setting or changing their reaction
                if (currentReaction != null) {
                    // Switching type moves one count: like 4 and love 1 become like 3 and love 2.
                    // reactionChange stays 0, so the owner's total does not change.
                    reactions[currentReaction] = (reactions[currentReaction] ?: 1L) - 1L
                }
                userReactions[uid] = reactionType
                reactions[reactionType] = (reactions[reactionType] ?: 0L) + 1L
                if (currentReaction == null) reactionChange = 1L
            }

            // Both maps are written whole, replacing the stored ones. A count that drops to 0
            // stays in the map.
            transaction.update(duaRef, "reactions", reactions)
            transaction.update(duaRef, "userReactions", userReactions)
            
            // Update owner stats if reaction changed total
            if (ownerId.isNotEmpty() && reactionChange != 0L) {
                // The -1 or +1 is applied within the same transaction as the dua update.
                val ownerRef = firestore.collection("users").document(ownerId)
                transaction.update(ownerRef, "totalReactions", FieldValue.increment(reactionChange))
            }
        }.await()
    }
}
