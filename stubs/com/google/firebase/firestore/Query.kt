// In-memory stand-in for the Firebase Firestore SDK, used because no registry here serves it.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Collections

/** An immutable query over one collection: each where/orderBy call returns a new Query. */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean>,
    private val orders: List<Pair<String, Direction>>,
) {
    /**
     * Only DESCENDING exists here; Firestore also has ASCENDING.
     */
    enum class Direction { DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query {
        val expected = normalizeValue(value)
        return where { field in it && (it[field] == expected || compareFieldValues(it[field], expected) == 0) }
    }

    fun whereGreaterThan(field: String, value: Any): Query {
        val bound = normalizeValue(value)
        return where { (compareFieldValues(it[field], bound) ?: 0) > 0 }
    }

    /** Like Firestore, documents without the field are left out. */
    fun orderBy(field: String, direction: Direction): Query {
        val withField = where { field in it }
        return Query(firestore, collectionPath, withField.filters, orders + (field to direction))
    }

    /**
     * The Task comes back already complete; Firestore's get is asynchronous.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(firestore.runQuery(this))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.watch(collectionPath, null, { firestore.runQuery(this) }, listener)

    private fun where(test: (Map<String, Any?>) -> Boolean): Query =
        Query(firestore, collectionPath, filters + listOf(test), orders)

    /** Filters and sorts [docs] (the collection's documents by id, in id order, which breaks ties). */
    internal fun select(docs: Map<String, Map<String, Any?>>): QuerySnapshot {
        val matching = docs.entries.filter { entry -> filters.all { it(entry.value) } }
        // Stable sorts from the last key to the first give the combined order.
        val sorted = orders.foldRight(matching) { (field, direction), list ->
            list.sortedWith { a, b ->
                val order = compareFieldValues(a.value[field], b.value[field]) ?: 0
                // Values of different kinds compare as 0 above, so they keep id order; Firestore
                // instead ranks them by a fixed order of types.
                if (direction == Direction.DESCENDING) -order else order
            }
        }
        val snapshots = sorted.map { DocumentSnapshot(DocumentReference(firestore, collectionPath, it.key), it.value) }
        return QuerySnapshot(Collections.unmodifiableList(snapshots))
    }
}
