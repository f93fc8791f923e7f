// Stand-in for the Firebase Realtime Database client (not runnable here): an in-memory tree in this process.
// Listeners are told a node's current value when added and again on every change at or below it.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    val reference = DatabaseReference(null, "")

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

class DatabaseReference internal constructor(private val parent: DatabaseReference?, val key: String) {
    private val children = HashMap<String, DatabaseReference>()
    val listeners = ArrayList<ValueEventListener>()
    private var value: Any? = null

    @Synchronized
    fun child(path: String): DatabaseReference = children.getOrPut(path) { DatabaseReference(this, path) }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        listeners.add(listener)
        listener.onDataChange(DataSnapshot(key, value))
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        listeners.remove(listener)
    }

    /** What another client's write does: stores the value and tells this node's and its parents' listeners. */
    fun setValue(newValue: Any?) {
        value = newValue
        var node: DatabaseReference? = this
        while (node != null) {
            // A parent's snapshot holds only its own value, not the subtree as in Firebase.
            for (listener in ArrayList(node.listeners)) listener.onDataChange(DataSnapshot(node.key, node.value))
            node = node.parent
        }
    }
}

class DataSnapshot(val key: String, val value: Any?)

class DatabaseError

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(dbError: DatabaseError)
}
