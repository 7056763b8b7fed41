/*
 * Flags text containing any listed word and supplies warning text by attempt count; callers must
 * track the attempt count themselves.
 */
package com.torririx.quran.data.utils

object ProfanityFilter {
    private val badWords = listOf(
        "كلب", "حمار", "تفه", "لعنة", "يلعن", "خنزير", "حقير", "سافل", "وسخ",
        "shit", "fuck", "ass", "bitch", "damn", "bastard"
    )

    fun containsProfanity(text: String): Boolean {
        // Stripping whitespace lets spaced input match, e.g. "f u c k" becomes "fuck"; contains()
        // also matches listed words inside longer words.
        val normalizedText = text.lowercase().replace(Regex("\\s+"), "")
        
        return badWords.any { word -> 
            normalizedText.contains(word.lowercase()) 
        }
    }

    fun getProfanityMessage(attempts: Int): String {
        // Counts 1 to 3 get numbered warnings; zero, negatives and anything above 3 fall to the
        // ban message.
        return when (attempts) {
            1 -> "تنبيه (1/3): يحتوي النص على كلمات غير لائقة. يرجى الالتزام بالآداب العامة."
            2 -> "تنبيه (2/3): هذا هو التنبيه الثاني. استمرار استخدام كلمات مسيئة سيؤدي لحظر حسابك مؤقتاً."
            3 -> "تنبيه (3/3): هذا هو التنبيه الأخير! المحاولة القادمة ستؤدي لحظرك لمدة 5 أيام."
            else -> "تم حظرك من النشر أو التعديل لمدة 5 أيام بسبب تكرار استخدام كلمات مسيئة."
        }
    }
}
