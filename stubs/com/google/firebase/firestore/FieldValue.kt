// In-memory stand-in for the Firebase Firestore SDK, used because no registry here serves it.
package com.google.firebase.firestore

import java.util.Collections

/** Sentinel values that are resolved at write time against the field's stored value. */
abstract class FieldValue internal constructor() {
    internal abstract fun resolve(current: Any?): Any?

    /** Appends each element not already in the stored array. A non-array field becomes a new array. */
    private class ArrayUnion(val elements: List<Any?>) : FieldValue() {
        override fun resolve(current: Any?): Any? {
            val result = (current as? List<*>)?.toMutableList() ?: mutableListOf()
            elements.forEach { if (it !in result) result.add(it) }
            return Collections.unmodifiableList(result)
        }
    }

    /** Removes every copy of each element. A non-array field becomes an empty array. */
    private class ArrayRemove(val elements: List<Any?>) : FieldValue() {
        override fun resolve(current: Any?): Any? =
            Collections.unmodifiableList((current as? List<*>).orEmpty().filter { it !in elements })
    }

    /** Adds to the stored number, or to 0 when the field is missing or not a number. */
    private class Increment(val amount: Number) : FieldValue() {
        override fun resolve(current: Any?): Any? {
            val base = current as? Number ?: 0L
            return if (base is Long && amount is Long) base + amount else base.toDouble() + amount.toDouble()
        }
    }

    /**
     * Firestore's delete() and serverTimestamp() sentinels have no counterpart here.
     */
    companion object {
        @JvmStatic
        fun arrayUnion(vararg elements: Any?): FieldValue = ArrayUnion(elements.map(::normalizeValue))

        @JvmStatic
        fun arrayRemove(vararg elements: Any?): FieldValue = ArrayRemove(elements.map(::normalizeValue))

        /**
         * Only the Long form exists here; Firestore also offers increment(double).
         */
        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)
    }
}
