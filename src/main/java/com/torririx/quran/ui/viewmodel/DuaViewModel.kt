/*
 * Keeps the dua list plus loading and error state for the UI, filling the list by collecting the
 * repository's dua flow in viewModelScope as soon as the model is built. Adding and editing first
 * pass a posting-ban check and a profanity check. Flagged text records an attempt instead of
 * saving, and a clean save resets the attempt count. Every caught failure, and also a successful
 * report, is written to the single error flow, which the UI clears through clearError.
 */
package com.torririx.quran.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torririx.quran.data.models.Dua
import com.torririx.quran.data.models.UserProfile
import com.torririx.quran.data.repository.QuranRepository
import com.torririx.quran.data.utils.ProfanityFilter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DuaViewModel(private val repository: QuranRepository) : ViewModel() {
    /**
     * Empty until the repository flow first emits.
     */
    private val _duas = MutableStateFlow<List<Dua>>(emptyList())
    val duas = _duas.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    init {
        // Construction starts loading at once, so observers need no explicit first call.
        loadDuas()
    }

    fun clearError() {
        _error.value = null
    }

    /**
     * Each call launches its own collector in viewModelScope, which runs until the flow ends or
     * the model is cleared.
     */
    fun loadDuas() {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                // Each emission replaces the whole list and clears the loading flag, so the flag
                // stays true only until the first list arrives.
                repository.getDuas().collect { duaList ->
                    _duas.value = duaList
                    _isLoading.value = false
                }
            } catch (e: Exception) {
                _isLoading.value = false
                _error.value = "فشل تحميل الأدعية: ${e.message}"
            }
        }
    }

    fun addDua(
            content: String,
            userProfile: UserProfile?,
            onRefresh: () -> Unit,
            onSuccess: () -> Unit
    ) {
        // With no profile nothing happens and no error is set.
        if (userProfile == null) return

        // Check if blocked
        if (userProfile.profanityBlockExpiry > System.currentTimeMillis()) {
            // Integer division by a day in milliseconds drops the partial day and +1 rounds it up:
            // 30 hours left gives 108,000,000 / 86,400,000 = 1, plus 1 = 2 days.
            val daysLeft =
                    (userProfile.profanityBlockExpiry - System.currentTimeMillis()) /
                            (24 * 60 * 60 * 1000) +
                            1
            _error.value = "أنت محظور من النشر لمدة $daysLeft يوم بسبب كلمات مسيئة"
            return
        }

        // Check profanity
        if (ProfanityFilter.containsProfanity(content)) {
            viewModelScope.launch {
                try {
                    // Passes the profile's current count; the message below uses that count plus
                    // one because this profile object is not updated until the caller reloads it
                    // through onRefresh.
                    repository.recordProfanityAttempt(
                            userProfile.userId,
                            userProfile.profanityAttempts
                    )
                    onRefresh()
                    _error.value =
                            ProfanityFilter.getProfanityMessage(userProfile.profanityAttempts + 1)
                } catch (e: Throwable) {
                    _error.value = "فشل إرسال الدعاء: ${e.localizedMessage ?: "خطأ غير معروف"}"
                }
            }
            return
        }

        viewModelScope.launch {
            try {
                // If adding throws, the attempt reset and both callbacks are skipped and only the
                // error is set.
                repository.addDua(content)
                repository.resetProfanityAttempts(userProfile.userId)
                onRefresh()
                // Runs only after both repository calls succeed.
                onSuccess()
            } catch (e: Throwable) {
                _error.value = "فشل إرسال الدعاء: ${e.localizedMessage ?: "خطأ غير معروف"}"
            }
        }
    }

    /**
     * Follows the same ban, profanity and reset steps as addDua, but has no success callback and
     * sets edit-specific messages.
     */
    fun updateDua(
            duaId: String,
            content: String,
            userProfile: UserProfile?,
            onRefresh: () -> Unit
    ) {
        if (userProfile == null) return

        // Check if blocked
        if (userProfile.profanityBlockExpiry > System.currentTimeMillis()) {
            val daysLeft =
                    (userProfile.profanityBlockExpiry - System.currentTimeMillis()) /
                            (24 * 60 * 60 * 1000) +
                            1
            _error.value = "أنت محظور من التعديل لمدة $daysLeft يوم بسبب كلمات مسيئة"
            return
        }

        // Check profanity
        if (ProfanityFilter.containsProfanity(content)) {
            viewModelScope.launch {
                try {
                    repository.recordProfanityAttempt(
                            userProfile.userId,
                            userProfile.profanityAttempts
                    )
                    onRefresh()
                    _error.value =
                            ProfanityFilter.getProfanityMessage(userProfile.profanityAttempts + 1)
                } catch (e: Throwable) {
                    _error.value = "فشل تعديل الدعاء: ${e.localizedMessage ?: "خطأ غير معروف"}"
                }
            }
            return
        }

        viewModelScope.launch {
            try {
                repository.updateDua(duaId, content)
                repository.resetProfanityAttempts(userProfile.userId)
                onRefresh()
            } catch (e: Throwable) {
                _error.value = "فشل تعديل الدعاء: ${e.localizedMessage ?: "خطأ غير معروف"}"
            }
        }
    }

    fun deleteDua(duaId: String) {
        viewModelScope.launch {
            try {
                // No callback or local list change follows the delete.
                repository.deleteDua(duaId)
            } catch (e: Throwable) {
                _error.value = "فشل حذف الدعاء: ${e.localizedMessage ?: "خطأ غير معروف"}"
            }
        }
    }

    fun reportDua(duaId: String, type: String) {
        viewModelScope.launch {
            try {
                repository.reportDua(duaId, type)
                // The success notice goes through the error flow, so the UI shows it the same way
                // as a failure.
                _error.value = "تم إرسال البلاغ بنجاح"
            } catch (e: Exception) {
                _error.value = "فشل إرسال البلاغ"
            }
        }
    }

    fun reactToDua(duaId: String, reactionType: String) {
        viewModelScope.launch {
            try {
                // Failures here are reported with the exception's localized message, or a fixed
                // fallback when that message is null.
                repository.reactToDua(duaId, reactionType)
            } catch (e: Throwable) {
                _error.value = "فشل التفاعل: ${e.localizedMessage ?: "خطأ غير معروف"}"
            }
        }
    }
}
