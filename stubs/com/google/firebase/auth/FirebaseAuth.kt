// In-memory stand-in for the Firebase Auth SDK, used because no registry here serves it.
// Signing in with a Google credential reads the user straight from the ID token's claims.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonParser
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Calls [listener] now, then on each sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    /** Fails with FirebaseAuthInvalidCredentialsException when the ID token is not a JWT with a "sub". */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        // Unlike Firebase Auth, which sends the credential to its server to be checked and
        // completes the task later, this stub only decodes the token's payload, never checks its
        // signature, and returns a task that is already complete.
        val user = try {
            userFromIdToken(credential.idToken)
        } catch (e: FirebaseAuthInvalidCredentialsException) {
            return Tasks.forException(e)
        }
        currentUser = user
        notifyListeners()
        return Tasks.forResult(AuthResult())
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    private fun notifyListeners() = listeners.forEach { it.onAuthStateChanged(this) }

    /** The token is header.payload.signature in base64url; the payload's claims give the user. */
    private fun userFromIdToken(idToken: String?): FirebaseUser {
        val parts = idToken?.split('.')
        if (parts == null || parts.size != 3) {
            throw FirebaseAuthInvalidCredentialsException("The ID token is not a JWT")
        }
        val claims = try {
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            throw FirebaseAuthInvalidCredentialsException("The ID token's payload is not JSON: ${e.message}")
        }
        fun claim(name: String): String? = claims.get(name)?.takeIf { it.isJsonPrimitive }?.asString
        val uid = claim("sub")?.takeIf { it.isNotEmpty() }
            ?: throw FirebaseAuthInvalidCredentialsException("The ID token has no subject")
        return FirebaseUser(uid, displayName = claim("name"), picture = claim("picture"))
    }

    companion object {
        private var instance: FirebaseAuth? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseAuth = instance ?: FirebaseAuth().also { instance = it }
    }
}
