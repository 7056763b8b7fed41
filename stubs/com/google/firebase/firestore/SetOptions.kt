// In-memory stand-in for the Firebase Firestore SDK, used because no registry here serves it.
package com.google.firebase.firestore

/** With merge(), set() writes its top-level fields over the existing document (or a new one). */
class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        /**
         * Nested maps get replaced; Firestore merges them.
         */
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}
