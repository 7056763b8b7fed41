// In-memory stand-in for the Firebase Firestore SDK, used because no registry here serves it.
package com.google.firebase.firestore

/**
 * Reads go straight to the store; writes are buffered and applied together by
 * FirebaseFirestore.runTransaction once the function returns.
 */
class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = mutableListOf<Write>()

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    /**
     * Reads after writes are allowed here; Firestore throws when a transaction reads after
     * writing.
     */
    fun get(documentRef: DocumentReference): DocumentSnapshot = firestore.read(documentRef)

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        buffer(Write.set(documentRef, data, merge = false))

    /**
     * The field is taken as one top-level key; Firestore splits dotted paths into nested fields.
     */
    fun update(documentRef: DocumentReference, field: String, value: Any?): Transaction =
        buffer(Write.update(documentRef, field, value))

    fun delete(documentRef: DocumentReference): Transaction = buffer(Write.delete(documentRef))

    private fun buffer(write: Write): Transaction {
        writes += write
        return this
    }
}

/** One document write: maps the document's current data (null if missing) to its new data (null deletes). */
internal class Write(val ref: DocumentReference, val transform: (Map<String, Any?>?) -> Map<String, Any?>?) {
    companion object {
        fun set(ref: DocumentReference, data: Map<String, Any?>, merge: Boolean): Write {
            val fields = normalizeFields(data)
            return Write(ref) { current -> writeFields(if (merge) current.orEmpty() else emptyMap(), fields) }
        }

        fun update(ref: DocumentReference, field: String, value: Any?): Write {
            val normalized = normalizeValue(value)
            return Write(ref) { current ->
                if (current == null) {
                    throw FirebaseFirestoreException(
                        "No document to update: ${ref.path}",
                        FirebaseFirestoreException.Code.NOT_FOUND,
                    )
                }
                writeFields(current, mapOf(field to normalized))
            }
        }

        fun delete(ref: DocumentReference): Write = Write(ref) { null }
    }
}
