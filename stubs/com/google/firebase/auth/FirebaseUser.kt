// In-memory stand-in for the Firebase Auth SDK, used because no registry here serves it.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** The signed-in user, built from the Google ID token. There is no server, so reload() changes nothing. */
class FirebaseUser internal constructor(
    val uid: String,
    val displayName: String?,
    private val picture: String?,
) {
    val photoUrl: Uri? get() = picture?.let { Uri.parse(it) }

    /** The one Google provider entry, with the same photo. */
    val providerData: List<UserInfo>
        get() = listOf(object : UserInfo {
            override val providerId: String = "google.com"
            override val photoUrl: Uri? = this@FirebaseUser.photoUrl
        })

    fun reload(): Task<Void> = Tasks.forResult(null)
}

/** One sign-in provider's view of the user. */
interface UserInfo {
    val providerId: String
    val photoUrl: Uri?
}
