/*
 * Holds one user's profile (identity, moderation flags, badges, blocked users and reading
 * counters), giving every field a default so that a profile can be built with no arguments.
 */
package com.torririx.quran.data.models

/**
 * joinDate's default reads the clock each time a profile is built without that argument, while
 * every other timestamp defaults to 0L.
 */
data class UserProfile(
    val userId: String = "",
    val displayName: String = "",
    val email: String = "",
    val photoUrl: String = "",
    val status: String = "قارئ جديد",
    val spiritualState: String = "",
    val isAdmin: Boolean = false,
    val isBlocked: Boolean = false,
    val profanityAttempts: Int = 0,
    val profanityBlockExpiry: Long = 0L,
    val badges: List<Badge> = emptyList(),
    val featuredBadges: List<String> = emptyList(),
    val blockedUsers: List<String> = emptyList(),
    val lastUsernameChange: Long = 0L,
    val joinDate: Long = System.currentTimeMillis(),
    val totalDuas: Int = 0,
    val totalReactions: Int = 0,
    val totalVersesRead: Int = 0,
    val totalSurahsRead: Int = 0,
    val khatamCount: Int = 0,
    val readingStreak: Int = 0,
    val lastReadDate: Long = 0L
)
