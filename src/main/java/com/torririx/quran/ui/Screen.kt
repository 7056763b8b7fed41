/*
 * Defines each navigation destination as a singleton holding its route pattern; destinations that
 * take arguments add createRoute to fill the placeholders.
 */
package com.torririx.quran.ui

sealed class Screen(val route: String) {
    object Quran : Screen("quran")
    object Bookmarks : Screen("bookmarks")
    object Duaa : Screen("duaa")
    object Profile : Screen("profile")
    object PublicProfile : Screen("publicProfile/{userId}") {
        fun createRoute(userId: String) = "publicProfile/$userId"
    }
    /**
     * verse is an optional query argument defaulting to 1, e.g. createRoute(2) gives
     * "surahDetail/2?verse=1".
     */
    object SurahDetail : Screen("surahDetail/{surahId}?verse={verse}") {
        fun createRoute(surahId: Int, verse: Int = 1) = "surahDetail/$surahId?verse=$verse"
    }
    object JuzDetail : Screen("juzDetail/{juzId}") {
        fun createRoute(juzId: Int) = "juzDetail/$juzId"
    }
    object Settings : Screen("settings")
}
