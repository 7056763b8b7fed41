// In-memory stand-in for the Firebase Firestore SDK, used because no registry here serves it.
package com.google.firebase.firestore

/** Receives a snapshot listener's events: a value, or an error (never raised by this stand-in). */
fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

/** Returned by addSnapshotListener. remove() stops further events. */
interface ListenerRegistration {
    fun remove()
}
