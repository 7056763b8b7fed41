// In-memory stand-in for the Firebase Firestore SDK, used because no registry here serves it.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** One document, addressed as collectionPath/id. Writes apply at once and return completed Tasks. */
class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    val id: String,
) {
    internal val path: String get() = "$collectionPath/$id"

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    /**
     * Reads the in-memory store at call time and returns a completed task, whereas Firestore's get
     * fetches from the server or cache asynchronously.
     */
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.read(this))

    fun set(data: Map<String, Any?>): Task<Void> = firestore.commit(listOf(Write.set(this, data, merge = false)))

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> =
        firestore.commit(listOf(Write.set(this, data, options.merge)))

    /** Fails with NOT_FOUND when the document does not exist. */
    fun update(field: String, value: Any?): Task<Void> = firestore.commit(listOf(Write.update(this, field, value)))

    fun delete(): Task<Void> = firestore.commit(listOf(Write.delete(this)))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.watch(collectionPath, id, { firestore.read(this) }, listener)
}
