// In-memory stand-in for the Firebase Firestore SDK, used because no registry here serves it.
package com.google.firebase.firestore

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    /**
     * Firestore defines many more codes.
     */
    enum class Code { NOT_FOUND }
}
