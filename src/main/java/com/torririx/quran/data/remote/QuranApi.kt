package com.torririx.quran.data.remote

import retrofit2.http.GET
import retrofit2.http.Path

/**
 * The alquran.cloud endpoints used for verse text, relative to the repository's base URL.
 */
interface QuranApi {
    @GET("surah/{id}")
    suspend fun getSurah(@Path("id") id: Int): VerseResponse

    @GET("juz/{id}")
    suspend fun getJuz(@Path("id") id: Int): JuzResponse
}
