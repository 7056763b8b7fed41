// In-memory stand-in for the Firebase Firestore SDK, used because no registry here serves it.
// One process-wide store; snapshot listeners are called synchronously on the writing thread.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

class FirebaseFirestore private constructor() {
    private val lock = Any()

    // Documents by collection path, then by id. Ids are kept sorted, Firestore's default order.
    // Stored maps are read-only, so snapshots can share them.
    private val collections = HashMap<String, TreeMap<String, Map<String, Any?>>>()
    private val watches = ArrayList<Watch<*>>()

    /**
     * Any path is accepted; Firestore rejects collection paths with an even number of segments.
     */
    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    /**
     * Runs [function] under the store's lock, then applies all its buffered writes at once. If the
     * function throws or a write fails, nothing is written and the Task carries the exception.
     */
    fun <TResult> runTransaction(function: Transaction.Function<TResult>): Task<TResult> {
        // The function runs once, on the caller's thread, and the Task is already complete;
        // Firestore runs it on a background thread and may retry it.
        val (result, events) = try {
            synchronized(lock) {
                val transaction = Transaction(this)
                val result = function.apply(transaction)
                result to commitLocked(transaction.writes)
            }
        } catch (e: Exception) {
            return Tasks.forException(e)
        }
        events.forEach { it() }
        return Tasks.forResult(result)
    }

    internal fun read(ref: DocumentReference): DocumentSnapshot =
        synchronized(lock) { DocumentSnapshot(ref, stored(ref)) }

    internal fun runQuery(query: Query): QuerySnapshot =
        synchronized(lock) { query.select(collections[query.collectionPath].orEmpty()) }

    internal fun commit(writes: List<Write>): Task<Void> {
        val events = try {
            synchronized(lock) { commitLocked(writes) }
        } catch (e: Exception) {
            return Tasks.forException(e)
        }
        events.forEach { it() }
        return Tasks.forResult(null)
    }

    /**
     * Applies all [writes], or none if one throws. Returns the listener calls for the documents
     * that changed, to be made once the lock is released.
     */
    private fun commitLocked(writes: List<Write>): List<() -> Unit> {
        val staged = LinkedHashMap<String, Pair<DocumentReference, Map<String, Any?>?>>()
        for (write in writes) {
            val path = write.ref.path
            val current = if (path in staged) staged.getValue(path).second else stored(write.ref)
            staged[path] = write.ref to write.transform(current)
        }
        val changed = staged.values.filter { (ref, data) -> data != stored(ref) }
        for ((ref, data) in changed) {
            if (data == null) {
                collections[ref.collectionPath]?.remove(ref.id)
            } else {
                collections.getOrPut(ref.collectionPath) { TreeMap() }[ref.id] = data
            }
        }
        return watches.filter { watch -> changed.any { watch.isTouchedBy(it.first) } }.map { it.prepare() }
    }

    private fun stored(ref: DocumentReference): Map<String, Any?>? = collections[ref.collectionPath]?.get(ref.id)

    /** Registers a listener and calls it once with the current state. */
    internal fun <T> watch(
        collectionPath: String,
        documentId: String?,
        read: () -> T,
        listener: EventListener<T>,
    ): ListenerRegistration {
        val watch = Watch(collectionPath, documentId, read, listener)
        val first = synchronized(lock) {
            watches += watch
            watch.prepare()
        }
        // The first event arrives before watch returns, on the caller's thread; Firestore delivers
        // it later, on the main thread by default.
        first()
        return watch
    }

    /** A listener on one document (documentId set) or on every document of a collection (null). */
    private inner class Watch<T>(
        val collectionPath: String,
        val documentId: String?,
        val read: () -> T,
        val listener: EventListener<T>,
    ) : ListenerRegistration {
        @Volatile
        private var active = true

        fun isTouchedBy(ref: DocumentReference): Boolean =
            ref.collectionPath == collectionPath && (documentId == null || documentId == ref.id)

        /** Takes the snapshot now, under the lock, and returns the call that delivers it. */
        fun prepare(): () -> Unit {
            val snapshot = read()
            return { if (active) listener.onEvent(snapshot, null) }
        }

        override fun remove() {
            active = false
            synchronized(lock) { watches -= this }
        }
    }

    companion object {
        private var instance: FirebaseFirestore? = null

        /**
         * No FirebaseApp is needed here; Firestore's getInstance throws when none is initialised.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseFirestore = instance ?: FirebaseFirestore().also { instance = it }
    }
}
