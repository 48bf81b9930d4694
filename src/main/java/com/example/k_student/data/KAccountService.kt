/*
 * Keeps K-Account session state, an admin PIN hash and per-account cached profile entries in
 * private SharedPreferences. It also backs up and restores a user's deadlines, weekly tasks and
 * subject scores as JSON strings inside one Firestore document per account. App announcements are
 * read from two Firestore collections. Every announcement read goes through
 * parseAnnouncementDocRaw, which normalizes loosely typed fields; the fetch and observe methods
 * then pick the candidate with the largest updatedAt and, except for the admin read, surface it
 * only when it is enabled. The admin checks use only local preferences and hashPassword.
 */
package com.example.k_student.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.k_student.model.AppAnnouncement
import com.example.k_student.model.Deadline
import com.example.k_student.model.Priority
import com.example.k_student.model.SubjectScore
import com.example.k_student.model.WeeklyTask
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uses the Context only to open preferences; the Firestore instance is created lazily, so building
 * the service touches Firebase only once a cloud or announcement method runs.
 */
class KAccountService(private val context: Context) {

    /**
     * One preferences file holds the session id, the admin PIN hash, role_ keys and the
     * per-account cache entries, each told apart by key name or prefix.
     */
    internal val prefs: SharedPreferences = context.getSharedPreferences(
        "kstudent_kaccount_cache",
        Context.MODE_PRIVATE
    )

    internal val firestore: FirebaseFirestore by lazy {
        FirebaseFirestore.getInstance()
    }

    companion object {
        /**
         * Backup documents live here, with the document id being sanitizeId(accountId) rather than
         * the raw id.
         */
        internal const val COLLECTION_ACCOUNTS = "k_accounts"
        private const val KEY_CURRENT_ACCOUNT_ID = "current_account_id"
        private const val KEY_ADMIN_PIN_HASH = "admin_pin_hash"
        /**
         * Each prefix is joined to an account id to form one key, e.g. "hash_" + "user1" gives
         * "hash_user1".
         */
        internal const val KEY_LOCAL_HASH_PREFIX = "hash_"
        internal const val KEY_LOCAL_NAME_PREFIX = "name_"
        internal const val KEY_LOCAL_SCHOOL_PREFIX = "school_"
        internal const val KEY_LOCAL_MAJOR_PREFIX = "major_"
        internal const val KEY_LOCAL_COUNT_PREFIX = "count_"

        // Default admin PIN; its hash is used when no custom PIN has been saved
        private const val DEFAULT_ADMIN_PIN = "301007"

        // SHA-256 of the password plus a fixed salt, as lowercase hex
        fun hashPassword(password: String): String {
            val salt = "YOUR_PASSWORD_SALT"
            // The same input always yields the same digest; the 32 SHA-256 bytes become 64 hex
            // characters, because %02x formats each signed Byte as its unsigned two-digit value.
            val bytes = MessageDigest.getInstance("SHA-256").digest((password + salt).toByteArray())
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }

    // Admin PIN verification — checks the hash against the stored hash, or the default PIN's hash
    fun verifyAdminPin(pin: String): Boolean {
        // Trimming here and in setAdminPin keeps surrounding whitespace from changing the hash.
        val cleanPin = pin.trim()

        // Until setAdminPin has stored a hash, the expected value is the default PIN's hash.
        val savedHash = prefs.getString(KEY_ADMIN_PIN_HASH, null)
            ?: hashPassword(DEFAULT_ADMIN_PIN)
        return hashPassword(cleanPin) == savedHash
    }

    fun setAdminPin(newPin: String): Boolean {
        val cleanPin = newPin.trim()
        // Length is checked after trimming, so "  12  " counts as 2 characters and is rejected;
        // the content itself is not checked beyond that.
        if (cleanPin.length < 4) return false
        // apply() writes asynchronously, so true means the edit was queued, not that it is on
        // disk.
        prefs.edit().putString(KEY_ADMIN_PIN_HASH, hashPassword(cleanPin)).apply()
        return true
    }

    fun getCurrentAccountId(): String? {
        val saved = prefs.getString(KEY_CURRENT_ACCOUNT_ID, null)
        // A blank stored value is treated the same as no session.
        return saved.takeIf { !it.isNullOrBlank() }
    }

    fun saveCurrentAccountId(accountId: String?) {
        // Null or blank removes the key rather than storing it, so getCurrentAccountId never
        // returns a blank id.
        if (accountId.isNullOrBlank()) {
            prefs.edit().remove(KEY_CURRENT_ACCOUNT_ID).apply()
        } else {
            prefs.edit().putString(KEY_CURRENT_ACCOUNT_ID, accountId.trim()).apply()
        }
    }

    fun clearSession() {
        prefs.edit().remove(KEY_CURRENT_ACCOUNT_ID).apply()
    }

    fun isAdminAccount(accountId: String? = null, email: String? = null): Boolean {
        // Precedence is the explicit accountId, then the saved session, then email, then empty;
        // email is consulted only when no session id is saved.
        val id = accountId ?: getCurrentAccountId() ?: email ?: ""
        val cleanId = id.trim().lowercase()
        // Blank and guest identifiers return false before any lookup.
        if (cleanId.isBlank() || cleanId == "guest" || cleanId == "sinh viên khách") return false

        // Known admin usernames
        val knownAdmins = setOf("admin", "duc_admin", "ducminh", "admin_kstudent", "tranminhduc")
        // The id is trimmed and lowercased first, so " Admin " matches the entry "admin".
        if (cleanId in knownAdmins) {
            return true
        }

        // Fallback for custom-role registered accounts
        val savedRole = prefs.getString("role_$cleanId", null)
        // This class only reads role_ keys, keyed by the cleaned lowercase id; a missing key gives
        // null, and null.equals("admin") is false.
        return savedRole.equals("admin", ignoreCase = true)
    }

    internal fun sanitizeId(raw: String): String {
        return raw.trim()
            .lowercase()
            .replace(Regex("[^a-z0-9_.-]"), "_")
    }

    // Custom Backup up-to-Cloud bridging
    suspend fun backupToCloud(
        accountId: String,
        payload: CloudBackupPayload
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val cleanId = sanitizeId(accountId)
        // Characters are replaced rather than removed, so the result is blank only when the input
        // trims to empty.
        if (cleanId.isBlank()) return@withContext Pair(false, "Chưa xác định tài khoản K-Account!")

        try {
            val docRef = firestore.collection(COLLECTION_ACCOUNTS).document(cleanId)
            // The device clock in milliseconds, returned as lastBackupTime by restoreFromCloud.
            val now = System.currentTimeMillis()

            val deadlinesStr = serializeDeadlines(payload.deadlines)
            val weeklyTasksStr = serializeWeeklyTasks(payload.weeklyTasks)
            val subjectsStr = serializeSubjects(payload.subjects)

            // The lists go in as JSON text, not as nested Firestore arrays, so restore must parse
            // them with the matching parse functions.
            val updates = hashMapOf<String, Any>(
                "lastBackupTime" to now,
                "lifetimeCompletedCount" to payload.lifetimeCompletedCount,
                "initialCredits" to payload.initialCredits,
                "initialGpa" to payload.initialGpa,
                "deadlinesJson" to deadlinesStr,
                "weeklyTasksJson" to weeklyTasksStr,
                "subjectsJson" to subjectsStr
            )

            // Merge overwrites only these seven fields and keeps any other fields already in the
            // document. await suspends until the write completes or fails, and a failure lands in
            // the catch.
            docRef.set(updates, SetOptions.merge()).await()

            // The counts come from the payload passed in, not from what the server stored.
            Pair(true, "Sao lưu thành công ${payload.deadlines.size} deadline và ${payload.weeklyTasks.size} môn học lên K-Cloud!")
        } catch (e: Exception) {
            e.printStackTrace()
            // Errors are returned as a false result with the exception message instead of being
            // thrown to the caller.
            Pair(false, "Không thể sao lưu lên Cloud: ${e.localizedMessage}")
        }
    }

    // Restore down-from-Cloud bridging
    suspend fun restoreFromCloud(accountId: String): Pair<Boolean, CloudBackupPayload?> = withContext(Dispatchers.IO) {
        val cleanId = sanitizeId(accountId)
        if (cleanId.isBlank()) return@withContext Pair(false, null)

        try {
            val docRef = firestore.collection(COLLECTION_ACCOUNTS).document(cleanId)
            // A plain get() uses Firestore's default source, which reads from the server and can
            // fall back to the local cache when offline.
            val snapshot = docRef.get().await()

            // A missing document gives the same (false, null) result as an exception, so callers
            // cannot tell the two apart.
            if (!snapshot.exists()) {
                return@withContext Pair(false, null)
            }

            // Absent numeric fields default to zero, so a document that only ever had other fields
            // still restores.
            val lastBackupTime = snapshot.getLong("lastBackupTime") ?: 0L
            val lifetimeCompletedCount = snapshot.getLong("lifetimeCompletedCount")?.toInt() ?: 0
            val initialCredits = snapshot.getLong("initialCredits")?.toInt() ?: 0
            val initialGpa = snapshot.getDouble("initialGpa")?.toFloat() ?: 0.0f

            // Absent JSON fields default to "[]", which the parsers turn into empty lists.
            val dueDeadlinesJson = snapshot.getString("deadlinesJson") ?: "[]"
            val weeklyTasksJson = snapshot.getString("weeklyTasksJson") ?: "[]"
            val subjectsJson = snapshot.getString("subjectsJson") ?: "[]"

            // Parse the cloud JSON strings into models
            val parsedDeadlines = parseDeadlines(dueDeadlinesJson)
            val parsedTasks = parseWeeklyTasks(weeklyTasksJson)
            val parsedSubjects = parseSubjects(subjectsJson)

            val payload = CloudBackupPayload(
                lastBackupTime = lastBackupTime,
                lifetimeCompletedCount = lifetimeCompletedCount,
                initialCredits = initialCredits,
                initialGpa = initialGpa,
                deadlines = parsedDeadlines,
                weeklyTasks = parsedTasks,
                subjects = parsedSubjects
            )

            // Each parser returns an empty list on bad JSON, so one corrupt field empties that
            // list without failing the whole restore.
            Pair(true, payload)
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, null)
        }
    }

    // Helper: Save successful cloud/local credentials metadata onto local preferences
    internal fun saveLocalAccountCache(
        id: String,
        hash: String,
        name: String,
        school: String,
        major: String,
        count: Int
    ) {
        // One editor applies all five keys in a single commit; the id is used exactly as given and
        // is not passed through sanitizeId.
        prefs.edit()
            .putString(KEY_LOCAL_HASH_PREFIX + id, hash)
            .putString(KEY_LOCAL_NAME_PREFIX + id, name)
            .putString(KEY_LOCAL_SCHOOL_PREFIX + id, school)
            .putString(KEY_LOCAL_MAJOR_PREFIX + id, major)
            .putInt(KEY_LOCAL_COUNT_PREFIX + id, count)
            .apply()
    }

    // --- JSON Serialization helpers ---
    private fun serializeDeadlines(list: List<Deadline>): String {
        val arr = JSONArray()
        list.forEach { item ->
            val obj = JSONObject().apply {
                put("id", item.id)
                put("title", item.title)
                put("subject", item.subject)
                put("dueDate", item.dueDate)
                put("dueTime", item.dueTime)
                // The priority enum is stored by name (e.g. "HIGH"), which parseDeadlines maps
                // back to the enum.
                put("priority", item.priority.name)
                put("isCompleted", item.isCompleted)
                put("reminderMinutesBefore", item.reminderMinutesBefore)
            }
            arr.put(obj)
        }
        return arr.toString()
    }

    private fun parseDeadlines(json: String): List<Deadline> {
        val list = mutableListOf<Deadline>()
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                // getJSONObject throws if an element is not an object, and the catch then discards
                // every item already parsed.
                val obj = arr.getJSONObject(i)
                // A missing id falls back to the current time in milliseconds, so several id-less
                // items in one call can get the same id. Unknown priorities become MEDIUM, and
                // reminders default to 30 minutes.
                list.add(
                    Deadline(
                        id = obj.optString("id", System.currentTimeMillis().toString()),
                        title = obj.optString("title", ""),
                        subject = obj.optString("subject", ""),
                        dueDate = obj.optString("dueDate", ""),
                        dueTime = obj.optString("dueTime", ""),
                        priority = when (obj.optString("priority", "MEDIUM")) {
                            "HIGH" -> Priority.HIGH
                            "LOW" -> Priority.LOW
                            else -> Priority.MEDIUM
                        },
                        isCompleted = obj.optBoolean("isCompleted", false),
                        reminderMinutesBefore = obj.optInt("reminderMinutesBefore", 30)
                    )
                )
            }
        } catch (e: Exception) {
            // Return empty list on invalid JSON
            return emptyList()
        }
        return list
    }

    /**
     * The keys written here must match the ones parseWeeklyTasks reads, or restored tasks fall
     * back to defaults.
     */
    private fun serializeWeeklyTasks(list: List<WeeklyTask>): String {
        val arr = JSONArray()
        list.forEach { item ->
            val obj = JSONObject().apply {
                put("id", item.id)
                put("title", item.title)
                put("subject", item.subject)
                put("timeSlot", item.timeSlot)
                put("dayOfWeek", item.dayOfWeek)
                put("isCompleted", item.isCompleted)
            }
            arr.put(obj)
        }
        return arr.toString()
    }

    private fun parseWeeklyTasks(json: String): List<WeeklyTask> {
        val list = mutableListOf<WeeklyTask>()
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // A missing dayOfWeek defaults to "T2"; id, title, subject and timeSlot follow the
                // same fallbacks as in parseDeadlines.
                list.add(
                    WeeklyTask(
                        id = obj.optString("id", System.currentTimeMillis().toString()),
                        title = obj.optString("title", ""),
                        subject = obj.optString("subject", ""),
                        timeSlot = obj.optString("timeSlot", ""),
                        dayOfWeek = obj.optString("dayOfWeek", "T2"),
                        isCompleted = obj.optBoolean("isCompleted", false)
                    )
                )
            }
        } catch (e: Exception) {
            // Return empty list
            return emptyList()
        }
        return list
    }

    private fun serializeSubjects(list: List<SubjectScore>): String {
        val arr = JSONArray()
        list.forEach { item ->
            val obj = JSONObject().apply {
                put("id", item.id)
                put("name", item.name)
                put("credits", item.credits)
                // The Float is widened to Double for JSON, so 3.2f is written as
                // 3.200000047683716; parseSubjects' toFloat turns it back into 3.2f.
                put("gpa", item.gpa.toDouble())
            }
            arr.put(obj)
        }
        return arr.toString()
    }

    private fun parseSubjects(json: String): List<SubjectScore> {
        val list = mutableListOf<SubjectScore>()
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // A missing credits value defaults to 3 and a missing gpa to 3.00.
                list.add(
                    SubjectScore(
                        id = obj.optString("id", System.currentTimeMillis().toString()),
                        name = obj.optString("name", ""),
                        credits = obj.optInt("credits", 3),
                        gpa = obj.optDouble("gpa", 3.00).toFloat()
                    )
                )
            }
        } catch (e: Exception) {
            // Return empty list
            return emptyList()
        }
        return list
    }

    // Helper to strip surrounding quotes from Firestore data strings
    private fun cleanFirestoreString(raw: Any?): String {
        // Non-string values such as numbers or booleans are turned into text with toString before
        // cleaning.
        if (raw == null) return ""
        var str = raw.toString().trim()
        // If it starts and ends with double or single quotes, strip them
        while (str.length >= 2 && ((str.startsWith("\"") && str.endsWith("\"")) || (str.startsWith("'") && str.endsWith("'")))) {
            str = str.substring(1, str.length - 1).trim()
        }
        return str
    }

    private fun parseAnnouncementDoc(doc: DocumentSnapshot): AppAnnouncement? {
        // Applies the enabled filter on top of the raw parse and logs the document id of each
        // skipped announcement.
        val anno = parseAnnouncementDocRaw(doc) ?: return null
        if (!anno.enabled) {
            Log.d("KAnnouncement", "Doc ${doc.id} ignored because enabled=false")
            return null
        }
        return anno
    }

    // Raw parsing: parse without the enabled filter
    fun parseAnnouncementDocRaw(doc: DocumentSnapshot): AppAnnouncement? {
        if (!doc.exists()) {
            return null
        }

        // A string counts as enabled for true, 1 or yes after quote stripping and lowercasing. A
        // number counts only when toInt() gives 1, so 1.9 is enabled and 2 is not. A missing field
        // is false.
        val rawEnabled = doc.get("enabled")
        val enabled = when (rawEnabled) {
            is Boolean -> rawEnabled
            is String -> {
                val cleaned = cleanFirestoreString(rawEnabled).lowercase()
                cleaned == "true" || cleaned == "1" || cleaned == "yes"
            }
            is Number -> rawEnabled.toInt() == 1
            else -> false
        }

        // The id field wins over the document id; observeLatestAnnouncement compares this resolved
        // id with "current".
        val id = cleanFirestoreString(doc.get("id"))
            .ifBlank { doc.id }

        val title = cleanFirestoreString(doc.get("title"))
            .ifBlank { "Thông Báo Từ KStudent" }

        val message = cleanFirestoreString(doc.get("message"))

        val type = cleanFirestoreString(doc.get("type"))
            .ifBlank { "NOTICE" }

        val actionText = cleanFirestoreString(doc.get("actionText"))

        val actionUrlRaw = cleanFirestoreString(doc.get("actionUrl"))
        val actionUrl = if (actionUrlRaw.isNotBlank() &&
            !actionUrlRaw.startsWith("http://", ignoreCase = true) &&
            !actionUrlRaw.startsWith("https://", ignoreCase = true)) {
            "https://$actionUrlRaw"
        } else {
            actionUrlRaw
        }

        val rawUpdatedAt = doc.get("updatedAt")
        // updatedAt is normalized to epoch milliseconds. Unparseable strings and missing values
        // give 0, so such documents lose every newest-first comparison to a dated one.
        val updatedAt = when (rawUpdatedAt) {
            is Number -> rawUpdatedAt.toLong()
            is String -> rawUpdatedAt.toLongOrNull() ?: 0L
            is Timestamp -> rawUpdatedAt.toDate().time
            else -> 0L
        }

        return AppAnnouncement(
            id = id,
            title = title,
            message = message,
            type = type,
            actionText = actionText,
            actionUrl = actionUrl,
            enabled = enabled,
            updatedAt = updatedAt
        )
    }

    // Admin read-back — reads from SERVER (no cache), no enabled filter
    suspend fun fetchAnnouncementForAdmin(): AppAnnouncement? = withContext(Dispatchers.IO) {
        // Both collections are tried, and the document named "current" is read first in each.
        val collections = listOf("system_announcements", "Demo")
        val candidates = mutableListOf<AppAnnouncement>()

        for (col in collections) {
            // Errors are swallowed per collection, so a failure in one still lets the other supply
            // a candidate.
            try {
                // Read directly from SERVER to avoid any stale local cache
                val doc = firestore.collection(col)
                    .document("current")
                    .get(Source.SERVER)
                    .await()
                if (doc.exists()) {
                    // raw parse — no enabled filter
                    parseAnnouncementDocRaw(doc)?.let { candidates.add(it) }
                }
            } catch (_: Exception) { }
        }

        // Fallback: scan full collection if "current" never appeared
        if (candidates.isNotEmpty()) return@withContext candidates.maxByOrNull { it.updatedAt }

        // The full scan runs only when neither collection produced a "current" candidate; disabled
        // announcements stay eligible. On a tie, maxByOrNull keeps the first candidate found.
        for (col in collections) {
            try {
                val snap = firestore.collection(col).get(Source.SERVER).await()
                snap.documents.forEach { doc ->
                    parseAnnouncementDocRaw(doc)?.let { candidates.add(it) }
                }
            } catch (_: Exception) { }
        }

        // Returns null when nothing parsed or every read failed.
        candidates.maxByOrNull { it.updatedAt }
    }

    // Observes both collections via snapshot listeners and emits the newest announcement if it is enabled
    fun observeLatestAnnouncement(onUpdate: (AppAnnouncement?) -> Unit): ListenerRegistration {
        // Whole collections are watched, so a change to any document fires an event.
        val collectionsToWatch = listOf("system_announcements", "Demo")
        val registrations = mutableListOf<ListenerRegistration>()

        // Holds the latest raw announcement from each collection (may be enabled or not)
        val latestByCol = ConcurrentHashMap<String, AppAnnouncement?>()

        val listener: (String, QuerySnapshot?, FirebaseFirestoreException?) -> Unit =
            { colName, snapshot, error ->
                if (error != null) {
                    Log.e("KAnnouncement", "Realtime error in '$colName': ${error.message}")
                } else if (snapshot != null) {
                    Log.d("KAnnouncement", "⚡ Realtime event from collection '$colName'! Total docs: ${snapshot.documents.size}")

                    val parsedDocs = snapshot.documents.mapNotNull { parseAnnouncementDocRaw(it) }
                    val currentDoc = parsedDocs.find { it.id == "current" }
                    // Within a collection, an announcement whose resolved id is "current" wins
                    // whatever its updatedAt; otherwise the newest one wins.
                    val bestInCol = currentDoc ?: parsedDocs.maxByOrNull { it.updatedAt }

                    // Store the winner for this collection (enabled OR disabled)
                    if (bestInCol != null) latestByCol[colName] = bestInCol else latestByCol.remove(colName)

                    // Pick the newest by updatedAt across collections; emit it only if enabled
                    val overallBest = latestByCol.values.filterNotNull()
                        .maxByOrNull { it.updatedAt }

                    // A newer disabled announcement hides an older enabled one. For example, an
                    // enabled one at 100 and a disabled one at 200 emits null.
                    if (overallBest != null && overallBest.enabled) {
                        Log.d("KAnnouncement", "⚡ Emitting active announcement [${overallBest.id}]: ${overallBest.title}")
                        onUpdate(overallBest)
                    } else {
                        Log.d("KAnnouncement", "⚡ No active announcement or enabled=false")
                        // Each snapshot event triggers exactly one onUpdate call, with either an
                        // announcement or null.
                        onUpdate(null)
                    }
                }
            }

        // Register listeners on BOTH collections
        collectionsToWatch.forEach { col ->
            val reg = firestore.collection(col)
                .addSnapshotListener { snap, err -> listener(col, snap, err) }
            // Firestore delivers each listener's current contents on its first callback, so
            // onUpdate runs soon after registration.
            registrations.add(reg)
        }

        // The combined registration removes both listeners; the caller must call remove() to stop
        // the updates.
        return ListenerRegistration {
            registrations.forEach { it.remove() }
        }
    }

    // fetchLatestAnnouncement: direct query
    // Scans ALL docs in each collection rather than assuming doc.id == "current"
    suspend fun fetchLatestAnnouncement(): AppAnnouncement? = withContext(Dispatchers.IO) {
        // Unlike the listener, this method gives "current" no priority: every candidate is
        // compared only by updatedAt.
        val collections = listOf("system_announcements", "Demo")
        val allCandidates = mutableListOf<AppAnnouncement>()

        for (col in collections) {
            // Fast path: try the canonical "current" document first; skip the collection if it can't be read
            val currentDoc = try {
                // The server is tried first, then the default source. If both fail, continue skips
                // this collection, including its full scan.
                firestore.collection(col)
                    .document("current")
                    .get(Source.SERVER)
                    .await()
            } catch (_: Exception) {
                try {
                    firestore.collection(col).document("current").get().await()
                } catch (_: Exception) {
                    continue
                }
            }

            try {
                // The "current" document also appears in the full scan, so it can be added twice,
                // which does not change the maximum.
                if (currentDoc.exists()) {
                    parseAnnouncementDocRaw(currentDoc)?.let { allCandidates.add(it) }
                }

                // Thorough path: scan the entire collection for any doc that fits
                // (handles cases where the doc id is not exactly "current")
                val snapshot = try {
                    firestore.collection(col).get(Source.SERVER).await()
                } catch (_: Exception) {
                    // If this fallback throws, the outer catch skips the scan but keeps any
                    // "current" candidate already added.
                    firestore.collection(col).get().await()
                }
                for (doc in snapshot.documents) {
                    parseAnnouncementDocRaw(doc)?.let { allCandidates.add(it) }
                }
            } catch (_: Exception) {}
        }

        // Return the freshest announcement only if it is enabled
        val best = allCandidates.maxByOrNull { it.updatedAt }
        // Unlike fetchAnnouncementForAdmin, a newest announcement that is disabled makes this
        // method return null.
        if (best != null && best.enabled) {
            Log.d("KAnnouncement", "✅ fetchLatestAnnouncement returning: [${best.id}] ${best.title}")
            best
        } else {
            Log.d("KAnnouncement", "fetchLatestAnnouncement: no enabled announcement")
            null
        }
    }

}
