// In-memory stand-in for the Firebase Auth SDK, used because no registry here serves it.
package com.google.firebase.auth

/** A credential whose ID token is not a JWT with a subject. */
class FirebaseAuthInvalidCredentialsException(message: String) : Exception(message)
