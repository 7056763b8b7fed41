// In-memory stand-in for the Firebase Auth SDK, used because no registry here serves it.
package com.google.firebase.auth

/** The outcome of a successful sign-in. */
class AuthResult internal constructor()
