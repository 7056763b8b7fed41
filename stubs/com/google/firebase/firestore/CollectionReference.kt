// In-memory stand-in for the Firebase Firestore SDK, used because no registry here serves it.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import kotlin.random.Random

private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

/** A collection, such as "duas" or "users/{uid}/history", queried as a whole. */
class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path, emptyList(), emptyList()) {

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, collectionPath, documentPath)

    /** A new document with a random 20-character id, as Firestore makes them. */
    fun document(): DocumentReference =
        document(String(CharArray(20) { ID_CHARS[Random.nextInt(ID_CHARS.length)] }))

    /**
     * The write happens before this returns and the task is already complete, whereas Firestore's
     * add completes only when the write is acknowledged.
     */
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document()
        ref.set(data)
        return Tasks.forResult(ref)
    }
}
