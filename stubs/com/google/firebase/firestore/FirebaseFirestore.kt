// Stand-in for Cloud Firestore (served by no registry here): an in-memory store in this process
// with only the members KStudent calls. Reads and writes answer with real play-services Tasks;
// snapshot listeners fire on the main thread after each write; disableNetwork() makes every call
// fail as offline until enableNetwork().
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {
    private val collections = ConcurrentHashMap<String, CollectionReference>()
    @Volatile private var online = true

    fun collection(collectionPath: String): CollectionReference =
        collections.getOrPut(collectionPath) { CollectionReference(this) }

    fun disableNetwork(): Task<Void> { online = false; return Tasks.forResult(null) }

    fun enableNetwork(): Task<Void> { online = true; return Tasks.forResult(null) }

    /**
     * Offline, Firestore serves get() from its cache and keeps a set() Task pending until it
     * reconnects, whereas here both fail at once.
     */
    internal fun <T> call(block: () -> T): Task<T> =
        if (online) Tasks.forResult(block())
        else Tasks.forException(FirebaseFirestoreException("Failed to reach Cloud Firestore: the client is offline."))

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        // Needs no FirebaseApp here, unlike Firestore, which throws when the default app was never
        // initialized.
        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore) {
    internal val docs = ConcurrentHashMap<String, Map<String, Any?>>()
    private val listeners = CopyOnWriteArrayList<(QuerySnapshot?, FirebaseFirestoreException?) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    fun document(documentPath: String) = DocumentReference(db, this, documentPath)

    fun get(): Task<QuerySnapshot> = db.call { snapshot() }

    fun get(source: Source): Task<QuerySnapshot> = get()

    fun addSnapshotListener(listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration {
        listeners.add(listener)
        main.post { if (listener in listeners) listener(snapshot(), null) }
        return ListenerRegistration { listeners.remove(listener) }
    }

    internal fun changed() {
        listeners.forEach { listener -> main.post { if (listener in listeners) listener(snapshot(), null) } }
    }

    private fun snapshot() = QuerySnapshot(docs.map { (id, data) -> DocumentSnapshot(id, data) })
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    private val parent: CollectionReference,
    val id: String
) {
    fun get(): Task<DocumentSnapshot> = db.call { DocumentSnapshot(id, parent.docs[id]) }

    fun get(source: Source): Task<DocumentSnapshot> = get()

    fun set(data: Any): Task<Void?> = write(data, merge = false)

    fun set(data: Any, options: SetOptions): Task<Void?> = write(data, merge = true)

    private fun write(data: Any, merge: Boolean): Task<Void?> = db.call {
        // Firestore keeps whole numbers as 64-bit and decimals as doubles
        val fields = (data as Map<*, *>).entries.associate { (k, v) ->
            k.toString() to when (v) {
                is Int -> v.toLong()
                is Float -> v.toDouble()
                else -> v
            }
        }
        // The merge here is shallow, so a nested map replaces the stored one, while Firestore's
        // SetOptions.merge() merges nested fields.
        parent.docs.compute(id) { _, old -> if (merge && old != null) old + fields else fields }
        parent.changed()
        null
    }
}

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null
    fun get(field: String): Any? = data?.get(field)
    /**
     * A field of another type gives null here, unlike Firestore, which throws.
     */
    fun getString(field: String): String? = get(field) as? String
    fun getLong(field: String): Long? = (get(field) as? Number)?.toLong()
    fun getDouble(field: String): Double? = (get(field) as? Number)?.toDouble()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions()
    }
}

enum class Source { SERVER }
