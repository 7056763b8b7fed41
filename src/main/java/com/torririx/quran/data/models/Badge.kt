/*
 * Holds a badge's display data and whether it is unlocked.
 */
package com.torririx.quran.data.models

/**
 * Badges start locked, with no icon and an empty description.
 */
data class Badge(
    val id: String,
    val title: String,
    val isUnlocked: Boolean = false,
    val iconResId: Int? = null,
    val description: String = ""
)
