// In-memory stand-in for the Firebase Firestore SDK, used because no registry here serves it.
// Value helpers: how stored values are normalised, compared and written.
package com.google.firebase.firestore

import java.util.Collections

/**
 * Copies [value] into the form Firestore hands back: whole numbers as Long, decimals as Double,
 * maps and lists as read-only copies. FieldValue sentinels pass through to be resolved on write.
 */
internal fun normalizeValue(value: Any?): Any? = when (value) {
    is Int, is Short, is Byte, is Long -> (value as Number).toLong()
    is Float, is Double -> (value as Number).toDouble()
    is Map<*, *> -> normalizeFields(value)
    is List<*> -> Collections.unmodifiableList(value.map(::normalizeValue))
    else -> value
}

internal fun normalizeFields(map: Map<*, *>): Map<String, Any?> {
    val copy = LinkedHashMap<String, Any?>()
    // Non-string keys are turned into strings; Firestore rejects maps with non-string keys.
    map.forEach { (key, value) -> copy[key.toString()] = normalizeValue(value) }
    return Collections.unmodifiableMap(copy)
}

/**
 * Orders two stored values of the same kind (numbers numerically, whatever their boxed type).
 * Returns null when the kinds differ, as Firestore never matches across kinds.
 */
internal fun compareFieldValues(a: Any?, b: Any?): Int? = when {
    // Timestamps, lists, maps and other kinds are never ordered here; Firestore orders them too.
    a is Long && b is Long -> a.compareTo(b)
    a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
    a is String && b is String -> a.compareTo(b)
    a is Boolean && b is Boolean -> a.compareTo(b)
    else -> null
}

/** Returns [base] with the top-level [fields] written over it, resolving sentinels against [base]. */
internal fun writeFields(base: Map<String, Any?>, fields: Map<String, Any?>): Map<String, Any?> {
    val result = LinkedHashMap(base)
    fields.forEach { (key, value) -> result[key] = if (value is FieldValue) value.resolve(base[key]) else value }
    return Collections.unmodifiableMap(result)
}
