/*
 * Builds a fixed list of five navigation entries, each reusing a Screen route rather than a
 * literal string.
 */
package com.torririx.quran.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings

/**
 * Only routes without placeholders appear here; PublicProfile, SurahDetail and JuzDetail need
 * their values filled in through createRoute.
 */
val bottomNavItems = listOf(
    BottomNavItem(
        name = "الملف الشخصي",
        route = Screen.Profile.route,
        icon = Icons.Default.Person
    ),
    BottomNavItem(
        name = "الختمة",
        route = Screen.Bookmarks.route,
        icon = Icons.Default.History
    ),
    BottomNavItem(
        name = "المصحف",
        route = Screen.Quran.route,
        icon = Icons.AutoMirrored.Filled.MenuBook
    ),
    BottomNavItem(
        name = "الدعاء",
        route = Screen.Duaa.route,
        icon = Icons.Default.Favorite
    ),
    BottomNavItem(
        name = "الضبط",
        route = Screen.Settings.route,
        icon = Icons.Default.Settings
    )
)
