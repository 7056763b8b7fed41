/*
 * Pairs a display label and an icon with a navigation route string.
 */
package com.torririx.quran.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomNavItem(
    val name: String,
    val route: String,
    val icon: ImageVector
)
