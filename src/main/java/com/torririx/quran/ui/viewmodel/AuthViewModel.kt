/*
 * Holds sign-in state and the signed-in user's profile for the UI, exposing each piece as a
 * read-only StateFlow. It signs in through Credential Manager and a Google ID token, which is
 * handed to Firebase Auth. A Firebase auth listener restarts one profile collector on every auth
 * change; each new profile is compared with the previous one to detect newly unlocked badges.
 * Edits to name, state, photo, badges, blocks and reports go through the repository in
 * viewModelScope coroutines. The error flow also carries success and progress messages, so the UI
 * shows every outcome through it.
 */
package com.torririx.quran.ui.viewmodel

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torririx.quran.data.models.Badge
import com.torririx.quran.data.models.UserProfile
import com.torririx.quran.data.repository.QuranRepository
import com.torririx.quran.data.utils.ProfanityFilter
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(private val repository: QuranRepository) : ViewModel() {
    private val auth = FirebaseAuth.getInstance()

    /**
     * Seeded with the current Firebase user so the UI has a value before the auth listener first
     * fires.
     */
    private val _user = MutableStateFlow<FirebaseUser?>(auth.currentUser)
    val user: StateFlow<FirebaseUser?> = _user.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _profile = MutableStateFlow<UserProfile?>(null)
    val profile: StateFlow<UserProfile?> = _profile.asStateFlow()

    private val _newlyUnlockedBadge = MutableStateFlow<Badge?>(null)
    val newlyUnlockedBadge: StateFlow<Badge?> = _newlyUnlockedBadge.asStateFlow()

    private val _blockedUserProfiles = MutableStateFlow<List<UserProfile>>(emptyList())
    val blockedUserProfiles: StateFlow<List<UserProfile>> = _blockedUserProfiles.asStateFlow()

    private val _profanityBlockedUsers = MutableStateFlow<List<UserProfile>>(emptyList())
    val profanityBlockedUsers: StateFlow<List<UserProfile>> = _profanityBlockedUsers.asStateFlow()

    /**
     * Handle of the single running profile collector, kept so a later auth change can cancel it
     * before starting another.
     */
    private var profileJob: Job? = null

    private val _publicProfile = MutableStateFlow<UserProfile?>(null)
    val publicProfile: StateFlow<UserProfile?> = _publicProfile.asStateFlow()

    private val _isLoadingPublic = MutableStateFlow(false)
    val isLoadingPublic: StateFlow<Boolean> = _isLoadingPublic.asStateFlow()

    /**
     * Firebase calls this once on registration and again on each sign-in or sign-out, so the
     * profile sync starts without an explicit call.
     */
    private val authStateListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
        _user.value = firebaseAuth.currentUser
        startProfileSync()
    }

    init {
        // Listen for Auth changes
        auth.addAuthStateListener(authStateListener)
    }

    override fun onCleared() {
        auth.removeAuthStateListener(authStateListener)
    }

    private fun startProfileSync() {
        // Cancelling first keeps at most one collector writing to _profile; otherwise an old
        // collector could overwrite the new user's profile.
        profileJob?.cancel()
        profileJob = viewModelScope.launch {
            repository.getUserProfileFlow().collect { newProfile ->
                val oldProfile = _profile.value
                // Skipped while either side is null, so the first profile after sign-in, or after
                // signOut cleared it, never raises a badge notification.
                if (oldProfile != null && newProfile != null) {
                    // Check for newly unlocked badges
                    val oldBadges = oldProfile.badges.associateBy { it.id }
                    newProfile.badges.forEach { newBadge ->
                        val oldBadge = oldBadges[newBadge.id]
                        // A badge counts as new if it is unlocked now and was missing or locked
                        // before. If several unlock in one emission, each overwrites the last, so
                        // only the last one in list order is shown.
                        if (newBadge.isUnlocked && (oldBadge == null || !oldBadge.isUnlocked)) {
                            _newlyUnlockedBadge.value = newBadge
                        }
                    }
                }
                // Stored after the comparison, so the next emission is diffed against this one.
                _profile.value = newProfile
            }
        }
    }

    fun dismissBadgeNotification() {
        _newlyUnlockedBadge.value = null
    }

    fun loadPublicProfile(uid: String) {
        // Cleared first so the screen never shows the previous user's profile while the new one
        // loads.
        _publicProfile.value = null
        _isLoadingPublic.value = true
        viewModelScope.launch {
            _publicProfile.value = repository.getUserProfileById(uid)
            // Not in a finally block, so if getUserProfileById throws, the loading flag stays
            // true.
            _isLoadingPublic.value = false
        }
    }

    fun signInWithGoogle(context: Context) {
        // Clear before hand
        _error.value = null
        viewModelScope.launch {
            try {
                val credentialManager = CredentialManager.create(context)
                val googleIdOption = GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                    .build()

                val request = GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build()

                val result = credentialManager.getCredential(
                    request = request,
                    context = context,
                )
                // Runs inside the try, so a failure in handleSignIn before the Firebase callback
                // is reported by the catch below.
                handleSignIn(result)
            } catch (e: Exception) {
                e.printStackTrace()
                _error.value = "فشل تسجيل الدخول: ${e.message}"
            }
        }
    }

    private fun handleSignIn(result: GetCredentialResponse) {
        // Handle the successfully returned credential.
        val credential = result.credential
        val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
        val idToken = googleIdTokenCredential.idToken
        
        if (idToken != null) {
            // Only the ID token is passed; the access token argument is null.
            val firebaseCredential = GoogleAuthProvider.getCredential(idToken, null)
            auth.signInWithCredential(firebaseCredential)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // Set here as well as in the auth listener so the user flow updates right
                        // when this callback runs.
                        _user.value = auth.currentUser
                        // Trigger sync after login
                        viewModelScope.launch {
                            // Cloud sync starts only after Firebase accepts the credential, in its
                            // own coroutine.
                            repository.syncWithCloud()
                        }
                    } else {
                        _error.value = "فشل المصادقة مع Firebase: ${task.exception?.message}"
                    }
                }
        } else {
            _error.value = "لم يتم العثور على رمز الهوية (ID Token)"
        }
    }

    fun signOut() {
        auth.signOut()
        // Cleared right away so the UI does not wait for the auth listener.
        _user.value = null
        _profile.value = null
    }

    fun clearError() {
        _error.value = null
    }

    fun syncGoogleProfile() {
        viewModelScope.launch {
            // Progress, success and failure all go through the error flow.
            _error.value = "جاري مزامنة الصورة..." // Reuse error for status feedback
            try {
                repository.syncProfileWithGoogle()
                _error.value = "تمت مزامنة الصورة بنجاح"
            } catch (e: Exception) {
                e.printStackTrace()
                _error.value = "فشل مزامنة الملف: ${e.message}"
            }
        }
    }

    fun updateDisplayName(newName: String) {
        val currentProfile = _profile.value ?: return

        // 1. Check if user is restricted
        if (currentProfile.profanityBlockExpiry > System.currentTimeMillis()) {
            // Integer division rounds down, then 1 is added. Example: expiry 36 hours away gives
            // 36/24 = 1, plus 1 = 2 days.
            val daysLeft = (currentProfile.profanityBlockExpiry - System.currentTimeMillis()) / (1000 * 60 * 60 * 24) + 1
            _error.value = "أنت محظور من التعديل لمدة $daysLeft يوم بسبب كلمات مسيئة"
            return
        }

        // 2. Check 1-week limit
        val lastChange = currentProfile.lastUsernameChange
        // lastChange of 0 means no earlier change, so the weekly limit is skipped.
        if (System.currentTimeMillis() - lastChange < 7L * 24 * 60 * 60 * 1000 && lastChange != 0L) {
            // Example: last change 2.5 days ago gives 2 whole days, so 7 - 2 = 5 days left.
            val daysLeft = 7L - (System.currentTimeMillis() - lastChange) / (1000 * 60 * 60 * 24)
            _error.value = "يمكنك تغيير الاسم مرة واحدة كل أسبوع. تبقي $daysLeft يوم"
            return
        }

        // 3. Profanity filter
        if (ProfanityFilter.containsProfanity(newName)) {
            viewModelScope.launch {
                // Uses the attempt count from the profile snapshot taken at call time. The message
                // is built from that count plus 1, the attempt just recorded.
                repository.recordProfanityAttempt(currentProfile.userId, currentProfile.profanityAttempts)
                _error.value = ProfanityFilter.getProfanityMessage(currentProfile.profanityAttempts + 1)
            }
            return
        }

        viewModelScope.launch {
            try {
                // The attempt counter is reset only after the name update succeeds; if either call
                // throws, the catch reports it.
                repository.updateDisplayName(newName)
                repository.resetProfanityAttempts(currentProfile.userId)
            } catch (e: Exception) {
                e.printStackTrace()
                _error.value = "فشل تحديث الاسم: ${e.message}"
            }
        }
    }

    fun updateSpiritualState(state: String) {
        val currentProfile = _profile.value ?: return

        // Same restriction check and day rounding as in updateDisplayName, but spiritual state has
        // no weekly limit.
        if (currentProfile.profanityBlockExpiry > System.currentTimeMillis()) {
            val daysLeft = (currentProfile.profanityBlockExpiry - System.currentTimeMillis()) / (1000 * 60 * 60 * 24) + 1
            _error.value = "أنت محظور من التعديل لمدة $daysLeft يوم بسبب كلمات مسيئة"
            return
        }

        // An offending state is recorded as an attempt and never saved.
        if (ProfanityFilter.containsProfanity(state)) {
            viewModelScope.launch {
                repository.recordProfanityAttempt(currentProfile.userId, currentProfile.profanityAttempts)
                _error.value = ProfanityFilter.getProfanityMessage(currentProfile.profanityAttempts + 1)
            }
            return
        }

        viewModelScope.launch {
            try {
                repository.updateSpiritualState(state)
                repository.resetProfanityAttempts(currentProfile.userId)
            } catch (e: Exception) {
                e.printStackTrace()
                _error.value = "فشل تحديث الحالة: ${e.message}"
            }
        }
    }

    fun updatePhotoUrl(photoUrl: String) {
        viewModelScope.launch {
            try {
                repository.updatePhotoUrl(photoUrl)
            } catch (e: Exception) {
                e.printStackTrace()
                _error.value = "فشل تحديث الصورة: ${e.message}"
            }
        }
    }

    /**
     * Flips isUnlocked on the matching badge and writes the whole list. An unknown id writes the
     * list unchanged. When the profile flow emits the change, startProfileSync may raise the
     * unlock notification.
     */
    fun toggleBadge(badgeId: String) {
        val currentProfile = _profile.value ?: return
        val updatedBadges = currentProfile.badges.map {
            if (it.id == badgeId) {
                it.copy(isUnlocked = !it.isUnlocked)
            } else {
                it
            }
        }
        viewModelScope.launch {
            try {
                repository.updateBadges(updatedBadges)
            } catch (e: Exception) {
                e.printStackTrace()
                _error.value = "فشل تحديث الوسام: ${e.message}"
            }
        }
    }

    fun reportUser(targetUserId: String, reason: String) {
        viewModelScope.launch {
            try {
                repository.reportUser(targetUserId, reason)
                // The success message goes through the error flow, like the other status messages.
                _error.value = "تم إرسال البلاغ بنجاح وسيتم مراجعته"
            } catch (e: Exception) {
                _error.value = "فشل إرسال البلاغ: ${e.message}"
            }
        }
    }

    fun blockUser(targetUserId: String, block: Boolean) {
        viewModelScope.launch {
            try {
                repository.blockUser(targetUserId, block)
                _error.value = if (block) "تم حظر الشخص" else "تم إلغاء الحظر"
            } catch (e: Exception) {
                _error.value = "فشل العملية: ${e.message}"
            }
        }
    }

    fun adminBlockUser(targetUserId: String, block: Boolean) {
        viewModelScope.launch {
            try {
                repository.adminBlockUser(targetUserId, block)
                // Refresh public profile
                loadPublicProfile(targetUserId)
                _error.value = if (block) "تم حظر المستخدم (مدير)" else "تم إلغاء حظر المستخدم"
            } catch (e: Exception) {
                _error.value = "فشل العملية: ${e.message}"
            }
        }
    }

    fun loadBlockedUserProfiles() {
        val currentProfile = _profile.value ?: return
        viewModelScope.launch {
            // Profiles are fetched one id after another, and ids whose lookup returns null are
            // dropped. The list comes from the profile snapshot taken when the method was called.
            _blockedUserProfiles.value = currentProfile.blockedUsers.mapNotNull { repository.getUserProfileById(it) }
        }
    }

    fun loadProfanityBlockedUsers() {
        viewModelScope.launch {
            // Replaces the list with whatever the repository returns; no merge with the old list.
            _profanityBlockedUsers.value = repository.getSystemRestrictedUsers()
        }
    }

    fun unblockProfanityUser(uid: String) {
        viewModelScope.launch {
            try {
                repository.resetProfanityAttempts(uid)
                repository.adminBlockUser(uid, false) // Also unblock from general blocks if any
                // Reloads the list so the unblocked user disappears from it.
                loadProfanityBlockedUsers()
                _error.value = "تم فك الحظر عن المستخدم بنجاح"
            } catch (e: Exception) {
                // The exception detail is not included in this message.
                _error.value = "فشل فك الحظر"
            }
        }
    }

    fun toggleFeaturedBadge(badgeId: String) {
        val currentProfile = _profile.value ?: return
        val featured = currentProfile.featuredBadges.toMutableList()
        // Toggles membership: an id already featured is removed even when the list is full.
        if (featured.contains(badgeId)) {
            featured.remove(badgeId)
        } else {
            // At most 6 featured badges. A seventh add is refused with a message and nothing is
            // written.
            if (featured.size >= 6) {
                _error.value = "يمكنك اختيار 6 أوسمة فقط للعرض الأساسي"
                return
            }
            featured.add(badgeId)
        }
        viewModelScope.launch {
            try {
                // The whole list is written; the local profile updates only when the profile flow
                // emits.
                repository.updateFeaturedBadges(featured)
            } catch (e: Exception) {
                _error.value = "فشل تحديث الأوسمة المختارة"
            }
        }
    }
}
