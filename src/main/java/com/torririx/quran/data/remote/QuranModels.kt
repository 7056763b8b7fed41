package com.torririx.quran.data.remote

/**
 * Shapes of the alquran.cloud JSON answers: surah/{n}, juz/{n} and the whole-Quran edition.
 */
data class VerseResponse(
    val code: Int,
    val status: String,
    val data: SurahData
)

data class JuzResponse(
    val code: Int,
    val status: String,
    val data: JuzData
)

data class QuranResponse(
    val code: Int,
    val status: String,
    val data: Data
) {
    data class Data(val surahs: List<SurahData>)
}

data class SurahData(
    val number: Int,
    val name: String,
    val englishName: String,
    val englishNameTranslation: String,
    val revelationType: String,
    val numberOfAyahs: Int,
    val ayahs: List<AyahData>
)

data class JuzData(
    val number: Int,
    val ayahs: List<AyahData>
)

/**
 * number is the verse's number in the whole Quran; sajda is false or an object describing the
 * prostration. surah is only sent in juz answers.
 */
data class AyahData(
    val number: Int,
    val text: String,
    val numberInSurah: Int,
    val juz: Int,
    val manzil: Int,
    val page: Int,
    val ruku: Int,
    val hizbQuarter: Int,
    val sajda: Any,
    val surah: SurahData? = null
)
