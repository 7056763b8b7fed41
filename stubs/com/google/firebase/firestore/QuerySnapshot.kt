// In-memory stand-in for the Firebase Firestore SDK, used because no registry here serves it.
package com.google.firebase.firestore

/** An immutable query result, in the query's order. */
class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
