// In-memory stand-in for the Firebase Auth SDK, used because no registry here serves it.
package com.google.firebase.auth

/** Carries the Google ID token to FirebaseAuth.signInWithCredential. */
class AuthCredential internal constructor(internal val idToken: String?)

class GoogleAuthProvider private constructor() {
    companion object {
        /** Only the ID token is used; the access token is ignored. */
        @JvmStatic
        fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
    }
}
