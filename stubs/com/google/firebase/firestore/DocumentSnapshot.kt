// In-memory stand-in for the Firebase Firestore SDK, used because no registry here serves it.
package com.google.firebase.firestore

/** An immutable read of one document. [data] is null when the document does not exist. */
class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val data: Map<String, Any?>?,
) {
    val id: String get() = reference.id

    fun exists(): Boolean = data != null

    /**
     * Looks up the key literally, whereas Firestore's get treats dots as a path into nested maps.
     */
    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String): String? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getBoolean(field: String): Boolean? = typed(field)

    /** Like Firestore, a field of another type is an error rather than null. */
    private inline fun <reified T> typed(field: String): T? = when (val value = get(field)) {
        null -> null
        is T -> value
        else -> throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}
