package com.torririx.quran.data.models

/**
 * Every field has a default, so a no-argument instance exists. Its timestamp is taken when the
 * object is built.
 */
data class Dua(
    val id: String = "",
    val content: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val userId: String = "",
    val userName: String = "",
    val userPhotoUrl: String = "",
    // رقم الإيموجي -> عدد المستخدمين الذين ضغطوا عليه
    val reactions: Map<String, Int> = emptyMap(),
    // معرف المستخدم -> رقم الإيموجي الذي اختاره
    val userReactions: Map<String, String> = emptyMap(),
    val reportCount: Int = 0,
    val reportedBy: List<String> = emptyList()
)
