/*
 * Stores a student's profile, deadlines, weekly tasks, subject grades, counters and app settings
 * in one private SharedPreferences file, with each list kept as a JSON array string under a fixed
 * key. Each list getter parses its JSON and returns an empty list when the key is missing or
 * parsing fails. Each saver rewrites the whole array. Account switching copies the active keys
 * into copies suffixed with a normalized account id, and copies them back later; logout and
 * switchToGuestMode save the signed-in account's copy before they clear or replace the active
 * keys. Profile fields are also mirrored per email, so school, major and name survive being passed
 * in blank. Writes use apply(), so they reach disk later but are visible at once to reads on the
 * same preferences object.
 */
package com.example.k_student.data

import android.content.Context
import android.content.SharedPreferences
import com.example.k_student.model.Deadline
import com.example.k_student.model.Priority
import com.example.k_student.model.SubjectScore
import com.example.k_student.model.UserProfile
import com.example.k_student.model.WeeklyTask
import org.json.JSONArray
import org.json.JSONObject

/**
 * Has no in-memory cache: every method reads or writes the preferences directly, so several
 * instances built on the same file name see the same values.
 */
class StudentRepository(context: Context) {

    /**
     * Every key lives in this one file, including the per-email and per-account copies, so
     * removing a key here affects every method that reads it.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("kstudent_db", Context.MODE_PRIVATE)

    // User Profile Methods
    fun getUserProfile(): UserProfile {
        // isGuest defaults to true, so a store with no saved flags reads as a guest who is not
        // logged in.
        val isLoggedIn = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
        val isGuest = prefs.getBoolean(KEY_IS_GUEST, true)
        
        // For a guest, email, school and major are forced empty even if older values are still
        // stored; only the name is read in both modes.
        val email = if (!isGuest) (prefs.getString(KEY_USER_EMAIL, "") ?: "") else ""
        var name = prefs.getString(KEY_USER_NAME, "") ?: ""
        var school = if (!isGuest) (prefs.getString(KEY_USER_SCHOOL, "") ?: "") else ""
        var major = if (!isGuest) (prefs.getString(KEY_USER_MAJOR, "") ?: "") else ""

        // A blank stored name is replaced by the guest default or by the generic default,
        // depending on the guest flag.
        if (name.isBlank()) {
            name = if (isGuest) "Sinh viên Khách" else "Sinh viên"
        }

        // For a signed-in user with an email, the per-email copies written by saveUserProfile fill
        // only fields that are still blank, so non-blank active values win. Example: an empty
        // user_school and a filled school_<email> return the per-email school.
        if (!isGuest && email.isNotBlank()) {
            val perEmailSchool = prefs.getString("school_$email", "") ?: ""
            val perEmailMajor = prefs.getString("major_$email", "") ?: ""
            val perEmailName = prefs.getString("name_$email", "") ?: ""

            if (school.isBlank() && perEmailSchool.isNotBlank()) {
                school = perEmailSchool
            }
            if (major.isBlank() && perEmailMajor.isNotBlank()) {
                major = perEmailMajor
            }
            if (name.isBlank() && perEmailName.isNotBlank()) {
                name = perEmailName
            }
        }

        return UserProfile(
            name = name,
            school = school,
            major = major,
            email = email,
            isGuest = isGuest,
            isLoggedIn = isLoggedIn
        )
    }

    // Lấy nhanh trường của tài khoản theo email
    fun getSchoolForEmail(email: String): String {
        // A blank email skips the per-email key and returns the active school. Otherwise a
        // non-blank per-email copy wins and the active value is the fallback. Unlike
        // getUserProfile, guest mode is not checked here.
        return if (email.isBlank()) {
            prefs.getString(KEY_USER_SCHOOL, "") ?: ""
        } else {
            val saved = prefs.getString("school_$email", "") ?: ""
            if (saved.isNotBlank()) saved else (prefs.getString(KEY_USER_SCHOOL, "") ?: "")
        }
    }

    // Lấy nhanh ngành của tài khoản theo email
    fun getMajorForEmail(email: String): String {
        // Uses the same lookup order as getSchoolForEmail, applied to the major keys.
        return if (email.isBlank()) {
            prefs.getString(KEY_USER_MAJOR, "") ?: ""
        } else {
            val saved = prefs.getString("major_$email", "") ?: ""
            if (saved.isNotBlank()) saved else (prefs.getString(KEY_USER_MAJOR, "") ?: "")
        }
    }

    fun saveUserProfile(profile: UserProfile) {
        // The email is trimmed before it is used, so per-email keys ignore surrounding spaces.
        // Case is kept, so emails that differ only in case get separate keys.
        val email = profile.email.trim()
        
        // Giữ thông tin Trường/Ngành đã lưu nếu bị truyền rỗng
        val finalSchool = if (profile.school.isNotBlank()) {
            // Used when the caller passed a school. The branches below run only for a blank
            // school, so a blank value never overwrites a stored school for a signed-in user.
            profile.school
        } else if (!profile.isGuest && email.isNotBlank()) {
            // Reached only for a non-guest with an email. The per-email school is preferred, and
            // the active school is the fallback.
            val perEmailSchool = prefs.getString("school_$email", "") ?: ""
            if (perEmailSchool.isNotBlank()) perEmailSchool else (if(!profile.isGuest) prefs.getString(KEY_USER_SCHOOL, "") ?: "" else "")
        } else {
            // With no email, or for a guest, a guest gets an empty school and any other user keeps
            // the current active school.
            if(!profile.isGuest) (prefs.getString(KEY_USER_SCHOOL, "") ?: "") else ""
        }

        // The major is resolved by the same three-step rule as the school.
        val finalMajor = if (profile.major.isNotBlank()) {
            profile.major
        } else if (!profile.isGuest && email.isNotBlank()) {
            val perEmailMajor = prefs.getString("major_$email", "") ?: ""
            if (perEmailMajor.isNotBlank()) perEmailMajor else (if(!profile.isGuest) prefs.getString(KEY_USER_MAJOR, "") ?: "" else "")
        } else {
            if(!profile.isGuest) (prefs.getString(KEY_USER_MAJOR, "") ?: "") else ""
        }

        prefs.edit().apply {
            // A blank name is stored as blank for non-guests, and getUserProfile substitutes a
            // default when reading it. A guest with a blank name has the guest default stored
            // instead.
            putString(KEY_USER_NAME, if (profile.isGuest && profile.name.isBlank()) "Sinh viên Khách" else profile.name)
            putString(KEY_USER_SCHOOL, finalSchool)
            putString(KEY_USER_MAJOR, finalMajor)
            // Guests never store an email. That is what makes getUserProfile and later saves skip
            // the per-email keys.
            putString(KEY_USER_EMAIL, if (profile.isGuest) "" else email)
            putBoolean(KEY_IS_GUEST, profile.isGuest)
            putBoolean(KEY_IS_LOGGED_IN, profile.isLoggedIn)
            
            // Bảo lưu riêng lẻ cho Mail
            if (!profile.isGuest && email.isNotBlank()) {
                // The per-email mirror is written with the resolved school and major, so it
                // matches the active keys after every non-guest save.
                putString("name_$email", profile.name)
                putString("school_$email", finalSchool)
                putString("major_$email", finalMajor)
            }

            // Xóa bỏ mã số ID khi login ẩn danh
            if (profile.isGuest) {
                // The id is removed in the same edit batch as the guest flag, so both changes are
                // applied together.
                remove("current_kaccount_id")
            }
            apply()
        }
    }

    // --- TÍNH NĂNG PHÂN TÁCH DỮ LIỆU ĐA TÀI KHOẢN ---
    
    fun saveAccountScopedData(accountId: String) {
        // The id is trimmed, lowercased and defaults to guest, so differently cased forms of one
        // id share a set of suffixed keys, and a blank id uses the guest set. Active keys that are
        // missing are copied as an empty array or zero.
        val cleanId = accountId.trim().lowercase().ifBlank { "guest" }
        prefs.edit().apply {
            // These reads see the state before this editor applies, so the copies hold the values
            // as they stood when the method was called.
            putString("deadlines_$cleanId", prefs.getString(KEY_DEADLINES, "[]"))
            putString("weekly_tasks_$cleanId", prefs.getString(KEY_WEEKLY_TASKS, "[]"))
            putString("subjects_$cleanId", prefs.getString(KEY_SUBJECTS, "[]"))
            putString("semester_subjects_$cleanId", prefs.getString(KEY_SEMESTER_SUBJECTS, "[]"))
            putInt("count_$cleanId", prefs.getInt(KEY_LIFETIME_COMPLETED_COUNT, 0))
            putInt("init_credits_$cleanId", prefs.getInt(KEY_INITIAL_CREDITS, 0))
            putFloat("init_gpa_$cleanId", prefs.getFloat(KEY_INITIAL_GPA, 0f))
            apply()
        }
    }

    fun restoreAccountScopedData(accountId: String) {
        // Mirrors saveAccountScopedData with the same id normalization. An id with nothing saved
        // restores empty arrays and zeros, which clears the active study data. Active keys not
        // listed here, such as the semester target GPA, are left unchanged.
        val cleanId = accountId.trim().lowercase().ifBlank { "guest" }
        prefs.edit().apply {
            putString(KEY_DEADLINES, prefs.getString("deadlines_$cleanId", "[]"))
            putString(KEY_WEEKLY_TASKS, prefs.getString("weekly_tasks_$cleanId", "[]"))
            putString(KEY_SUBJECTS, prefs.getString("subjects_$cleanId", "[]"))
            putString(KEY_SEMESTER_SUBJECTS, prefs.getString("semester_subjects_$cleanId", "[]"))
            putInt(KEY_LIFETIME_COMPLETED_COUNT, prefs.getInt("count_$cleanId", 0))
            putInt(KEY_INITIAL_CREDITS, prefs.getInt("init_credits_$cleanId", 0))
            putFloat(KEY_INITIAL_GPA, prefs.getFloat("init_gpa_$cleanId", 0f))
            apply()
        }
    }

    fun logout() {
        // The active account's data is saved before its keys are removed. Reversing this order
        // would lose every change made during the session.
        val activeId = getCurrentKAccountId()
        if (activeId.isNotBlank()) {
            saveAccountScopedData(activeId)
        }
        // Afterwards the profile reads as a guest who is not logged in, and the list getters
        // return empty lists because their keys are gone. The semester target GPA, the settings
        // keys and all per-email and per-account copies remain.
        prefs.edit().apply {
            putBoolean(KEY_IS_LOGGED_IN, false)
            putBoolean(KEY_IS_GUEST, true)
            remove("current_kaccount_id")
            remove(KEY_USER_NAME)
            remove(KEY_USER_SCHOOL)
            remove(KEY_USER_MAJOR)
            remove(KEY_USER_EMAIL)
            remove(KEY_DEADLINES)
            remove(KEY_WEEKLY_TASKS)
            remove(KEY_SUBJECTS)
            remove(KEY_SEMESTER_SUBJECTS)
            remove(KEY_LIFETIME_COMPLETED_COUNT)
            remove(KEY_INITIAL_CREDITS)
            remove(KEY_INITIAL_GPA)
            apply()
        }
    }

    fun switchToGuestMode() {
        // Like logout, this first stores the signed-in account's data. It then loads whatever is
        // saved under the guest id, or empty lists and zeros if nothing is.
        val activeId = getCurrentKAccountId()
        if (activeId.isNotBlank()) {
            saveAccountScopedData(activeId)
        }
        restoreAccountScopedData("guest")
        prefs.edit().apply {
            // Unlike logout, guest mode counts as logged in.
            putBoolean(KEY_IS_LOGGED_IN, true)
            putBoolean(KEY_IS_GUEST, true)
            remove("current_kaccount_id")
            putString(KEY_USER_NAME, "Sinh viên Khách")
            putString(KEY_USER_SCHOOL, "")
            putString(KEY_USER_MAJOR, "")
            putString(KEY_USER_EMAIL, "")
            apply()
        }
    }

    // Deadline Methods
    fun getDeadlines(): List<Deadline> {
        // A missing key yields an empty list. A malformed string or a non-object element throws,
        // is caught, and also yields an empty list, dropping every entry rather than only the bad
        // one.
        val jsonStr = prefs.getString(KEY_DEADLINES, null) ?: return emptyList()
        return try {
            val jsonArray = JSONArray(jsonStr)
            val list = mutableListOf<Deadline>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // Missing fields get defaults: a time-based id, empty strings, MEDIUM for any
                // priority name other than HIGH or LOW, not completed, and a 30-minute reminder.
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
            list
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Replaces the whole stored array. Priority is written by its enum name, which matches the
     * names getDeadlines parses back.
     */
    fun saveDeadlines(list: List<Deadline>) {
        val jsonArray = JSONArray()
        list.forEach { item ->
            val obj = JSONObject().apply {
                put("id", item.id)
                put("title", item.title)
                put("subject", item.subject)
                put("dueDate", item.dueDate)
                put("dueTime", item.dueTime)
                put("priority", item.priority.name)
                put("isCompleted", item.isCompleted)
                put("reminderMinutesBefore", item.reminderMinutesBefore)
            }
            jsonArray.put(obj)
        }
        prefs.edit().putString(KEY_DEADLINES, jsonArray.toString()).apply()
    }

    // Weekly Task Methods
    fun getWeeklyTasks(): List<WeeklyTask> {
        val jsonStr = prefs.getString(KEY_WEEKLY_TASKS, null) ?: return emptyList()
        return try {
            val jsonArray = JSONArray(jsonStr)
            val list = mutableListOf<WeeklyTask>()
            // Entries are deduplicated by day plus the lowercased, trimmed title, keeping the
            // first one, and blank titles are dropped. Example: T2 "Gym" followed by T2 " gym "
            // keeps only the first.
            val seenKeys = HashSet<String>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // A missing day becomes T2, and that value becomes part of the dedup key.
                val dayOfWeek = obj.optString("dayOfWeek", "T2")
                val title = obj.optString("title", "").trim()
                val uniqueKey = "${dayOfWeek}_${title.lowercase()}"
                
                if (title.isNotEmpty() && !seenKeys.contains(uniqueKey)) {
                    seenKeys.add(uniqueKey)
                    list.add(
                        WeeklyTask(
                            id = obj.optString("id", System.currentTimeMillis().toString()),
                            title = title,
                            subject = obj.optString("subject", ""),
                            timeSlot = obj.optString("timeSlot", ""),
                            dayOfWeek = dayOfWeek,
                            isCompleted = obj.optBoolean("isCompleted", false)
                        )
                    )
                }
            }
            list
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    fun saveWeeklyTasks(list: List<WeeklyTask>) {
        val jsonArray = JSONArray()
        // Applies the same dedup key and blank-title filter as getWeeklyTasks before writing, so
        // stored data stays free of duplicates. Titles are stored trimmed.
        val seenKeys = HashSet<String>()
        list.forEach { item ->
            val uniqueKey = "${item.dayOfWeek}_${item.title.trim().lowercase()}"
            if (item.title.trim().isNotEmpty() && !seenKeys.contains(uniqueKey)) {
                seenKeys.add(uniqueKey)
                val obj = JSONObject().apply {
                    put("id", item.id)
                    put("title", item.title.trim())
                    put("subject", item.subject)
                    put("timeSlot", item.timeSlot)
                    put("dayOfWeek", item.dayOfWeek)
                    put("isCompleted", item.isCompleted)
                }
                jsonArray.put(obj)
            }
        }
        prefs.edit().putString(KEY_WEEKLY_TASKS, jsonArray.toString()).apply()
    }

    // Initial Credits Methods
    fun getInitialCredits(): Int {
        return prefs.getInt(KEY_INITIAL_CREDITS, 0)
    }

    fun saveInitialCredits(credits: Int) {
        prefs.edit().putInt(KEY_INITIAL_CREDITS, credits).apply()
    }

    // GPA Calculation Methods
    fun getInitialGpa(): Float {
        return prefs.getFloat(KEY_INITIAL_GPA, 0.0f)
    }

    fun saveInitialGpa(gpa: Float) {
        prefs.edit().putFloat(KEY_INITIAL_GPA, gpa).apply()
    }

    // Subject Methods
    fun getSubjects(): List<SubjectScore> {
        // Parsed like getDeadlines: a missing key or any parse error gives an empty list. Missing
        // credits default to 3 and a missing gpa to 0. The gpa is read as a double and narrowed to
        // Float.
        val jsonStr = prefs.getString(KEY_SUBJECTS, null) ?: return emptyList()
        return try {
            val jsonArray = JSONArray(jsonStr)
            val list = mutableListOf<SubjectScore>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                list.add(
                    SubjectScore(
                        id = obj.optString("id", System.currentTimeMillis().toString()),
                        name = obj.optString("name", ""),
                        credits = obj.optInt("credits", 3),
                        gpa = obj.optDouble("gpa", 0.0).toFloat()
                    )
                )
            }
            list
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    fun saveSubjects(list: List<SubjectScore>) {
        val jsonArray = JSONArray()
        list.forEach { item ->
            val obj = JSONObject().apply {
                put("id", item.id)
                put("name", item.name)
                put("credits", item.credits)
                put("gpa", item.gpa)
            }
            jsonArray.put(obj)
        }
        prefs.edit().putString(KEY_SUBJECTS, jsonArray.toString()).apply()
    }

    // Kiểm tra và lưu lịch sử hoàn thành
    fun getLifetimeCompletedCount(): Int {
        // -1 marks a counter that was never set. In that case the counter is seeded from the
        // number of deadlines currently completed and stored, so seeding happens only once.
        // Example: no stored count and 4 completed deadlines returns and saves 4.
        val storedVal = prefs.getInt(KEY_LIFETIME_COMPLETED_COUNT, -1)
        if (storedVal >= 0) return storedVal

        val currentDeadlines = getDeadlines()
        val completedCount = currentDeadlines.count { it.isCompleted }
        prefs.edit().putInt(KEY_LIFETIME_COMPLETED_COUNT, completedCount).apply()
        return completedCount
    }

    fun setLifetimeCompletedCount(count: Int) {
        // Negative input is clamped to 0, which also keeps stored values away from the -1 unset
        // marker.
        prefs.edit().putInt(KEY_LIFETIME_COMPLETED_COUNT, count.coerceAtLeast(0)).apply()
    }

    fun saveLifetimeCompletedCount(count: Int) {
        // Same behavior as setLifetimeCompletedCount, including the clamping.
        setLifetimeCompletedCount(count)
    }

    fun incrementLifetimeCompletedCount() {
        // Reads through the getter, so an unset counter is seeded before one is added.
        val current = getLifetimeCompletedCount()
        setLifetimeCompletedCount(current + 1)
    }

    fun decrementLifetimeCompletedCount() {
        val current = getLifetimeCompletedCount()
        // Does nothing at 0, so the count never goes below zero.
        if (current > 0) setLifetimeCompletedCount(current - 1)
    }

    // ------------------------------------------------------------------------
    // SEMESTER SUBJECTS (Môn học của kỳ hiện tại)
    // ------------------------------------------------------------------------

    // 1. Lấy danh sách môn học của kỳ hiện tại
    fun getSemesterSubjects(): List<SubjectScore> {
        // Until semester subjects are first saved, the overall subject list is returned instead.
        // Once the key exists, even an empty array returns empty, and a parse error returns an
        // empty list rather than the fallback.
        val jsonStr = prefs.getString(KEY_SEMESTER_SUBJECTS, null) ?: return getSubjects()
        return try {
            val jsonArray = JSONArray(jsonStr)
            val list = mutableListOf<SubjectScore>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                list.add(
                    SubjectScore(
                        id = obj.optString("id", System.currentTimeMillis().toString()),
                        name = obj.optString("name", ""),
                        credits = obj.optInt("credits", 3),
                        gpa = obj.optDouble("gpa", 0.0).toFloat()
                    )
                )
            }
            list
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    // 2. Lưu danh sách môn học của kỳ hiện tại
    fun saveSemesterSubjects(list: List<SubjectScore>) {
        // Writes the semester key, after which getSemesterSubjects stops falling back to
        // getSubjects.
        val jsonArray = JSONArray()
        list.forEach { item ->
            val obj = JSONObject().apply {
                put("id", item.id)
                put("name", item.name)
                put("credits", item.credits)
                put("gpa", item.gpa)
            }
            jsonArray.put(obj)
        }
        prefs.edit().putString(KEY_SEMESTER_SUBJECTS, jsonArray.toString()).apply()
    }

    // 3. Lấy Mục tiêu GPA kỳ học (Semester Target GPA)
    fun getSemesterTargetGpa(): Float {
        // Returns 3.6 when no target is stored.
        return prefs.getFloat(KEY_SEMESTER_TARGET_GPA, 3.6f)
    }

    fun saveSemesterTargetGpa(target: Float) {
        prefs.edit().putFloat(KEY_SEMESTER_TARGET_GPA, target).apply()
    }

    // Getter / Setter Quản lý Cài đặt Thông báo
    fun isNotificationsEnabled(): Boolean {
        // Notification settings default to enabled. These keys are not cleared by logout or
        // resetAllData.
        return prefs.getBoolean("notif_enabled", true)
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("notif_enabled", enabled).apply()
    }

    fun isFullScreenAlarmEnabled(): Boolean {
        return prefs.getBoolean("fullscreen_alarm_enabled", true)
    }

    fun setFullScreenAlarmEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("fullscreen_alarm_enabled", enabled).apply()
    }

    fun isMorningBriefingEnabled(): Boolean {
        return prefs.getBoolean("morning_briefing_enabled", true)
    }

    fun setMorningBriefingEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("morning_briefing_enabled", enabled).apply()
    }

    // Đánh dấu hoàn thành Deadline theo id
    fun markDeadlineCompletedById(id: String): Boolean {
        // Returns false only when no deadline has this id. An already completed deadline returns
        // true without touching the counter, so repeated calls count it once.
        val currentList = getDeadlines()
        val target = currentList.find { it.id == id } ?: return false
        if (target.isCompleted) return true

        // Đổi trạng thái hoàn thành dạng immutable xuất đầu vào mảng
        val updatedList = currentList.map {
            if (it.id == id) it.copy(isCompleted = true) else it
        }
        // Cộng dồn vào bộ đếm
        incrementLifetimeCompletedCount()
        // The counter is bumped before the list is saved, so an unset counter is seeded from the
        // old list and then incremented. Example: 2 completed deadlines and no counter gives a
        // counter of 3, and the saved list then holds 3 completed.
        saveDeadlines(updatedList)
        return true
    }

    fun isDarkMode(): Boolean {
        // Defaults to light mode. Neither logout nor resetAllData removes this key.
        return prefs.getBoolean(KEY_IS_DARK_MODE, false)
    }

    fun setDarkMode(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_IS_DARK_MODE, enabled).apply()
    }

    // ▼ HỆ THỐNG LƯU TRỮ SAO LƯU ĐÁM MÂY ▼

    // Lấy thời điểm sao lưu lên đám mây lần cuối
    fun getLastBackupTime(): Long {
        // 0 means no backup is recorded. resetAllData removes this key, which returns it to 0.
        return prefs.getLong("last_cloud_backup_time", 0L)
    }

    // Lưu thời điểm sao lưu đám mây hiện tại
    fun saveLastBackupTime(time: Long) {
        prefs.edit().putLong("last_cloud_backup_time", time).apply()
    }

    // Lấy ID tài khoản Cloud hiện đang chạy phiên làm việc
    fun getCurrentKAccountId(): String {
        // Empty when signed out or in guest mode. logout and switchToGuestMode rely on this to
        // skip saving account data.
        return prefs.getString("current_kaccount_id", "") ?: ""
    }

    // Lưu định danh Cloud ID
    fun saveCurrentKAccountId(id: String) {
        // The id is only trimmed here, while the scoped-data methods also lowercase it, so the
        // stored id may differ in case from its key suffix. A blank id removes the key.
        val cleanId = id.trim()
        if (cleanId.isBlank()) {
            prefs.edit().remove("current_kaccount_id").apply()
        } else {
            prefs.edit().putString("current_kaccount_id", cleanId).apply()
        }
    }

    // Kết hợp các dữ liệu sao lưu đám mây và lưu trực tiếp vào kho chứa SharedPreferences nội bộ
    fun applyCloudBackupPayload(payload: CloudBackupPayload) {
        // Ghi đè thông tin lịch học/deadline nếu payload có dữ liệu hợp lệ
        if (payload.deadlines.isNotEmpty()) {
            // Each part overwrites local data only when it is non-empty or positive, so an empty
            // or zero part keeps what is already stored. Weekly tasks pass through saveWeeklyTasks
            // and are deduplicated there.
            saveDeadlines(payload.deadlines)
        }
        if (payload.weeklyTasks.isNotEmpty()) {
            saveWeeklyTasks(payload.weeklyTasks)
        }
        if (payload.subjects.isNotEmpty()) {
            saveSubjects(payload.subjects)
        }
        if (payload.lifetimeCompletedCount > 0) {
            saveLifetimeCompletedCount(payload.lifetimeCompletedCount)
        }
        if (payload.initialCredits > 0) {
            saveInitialCredits(payload.initialCredits)
        }
        if (payload.initialGpa > 0f) {
            saveInitialGpa(payload.initialGpa)
        }
        // The backup time is always written, even when every other part was skipped.
        saveLastBackupTime(payload.lastBackupTime)
    }

    // Tập hợp toàn bộ hồ sơ học tập để sao lưu lên đám mây
    fun getCloudBackupPayload(): CloudBackupPayload {
        // Built from the getters, so reading the counter here may seed it from the deadlines, and
        // weekly tasks come out deduplicated.
        return CloudBackupPayload(
            lastBackupTime = getLastBackupTime(),
            lifetimeCompletedCount = getLifetimeCompletedCount(),
            initialCredits = getInitialCredits(),
            initialGpa = getInitialGpa(),
            deadlines = getDeadlines(),
            weeklyTasks = getWeeklyTasks(),
            subjects = getSubjects()
        )
    }

    // HỆ THỐNG NHỚ THUÔNG BÁO TỰ ĐỘNG KHÔNG BỊ LẠI TRÙNG
    fun getLastDismissedAnnouncementId(): String {
        return prefs.getString("last_dismissed_announcement_id", "") ?: ""
    }

    fun saveDismissedAnnouncementId(id: String) {
        // Only one id is kept: saving a new one replaces the previous one.
        prefs.edit().putString("last_dismissed_announcement_id", id).apply()
    }

    // XÓA SẠCH DỮ LIỆU LƯU TRỮ NỘI BỘ
    fun resetAllData(keepAccount: Boolean = true) {
        // Always clears study data, the semester target and the backup time. Account keys are
        // removed only when keepAccount is false. Per-email copies, per-account copies and the
        // settings keys stay. With the counter and the deadlines both removed, the next count read
        // reseeds the counter to 0.
        prefs.edit().apply {
            remove(KEY_DEADLINES)
            remove(KEY_WEEKLY_TASKS)
            remove(KEY_SUBJECTS)
            remove(KEY_SEMESTER_SUBJECTS)
            remove(KEY_SEMESTER_TARGET_GPA)
            remove(KEY_INITIAL_CREDITS)
            remove(KEY_INITIAL_GPA)
            remove(KEY_LIFETIME_COMPLETED_COUNT)
            remove("last_cloud_backup_time")
            if (!keepAccount) {
                remove(KEY_USER_NAME)
                remove(KEY_USER_SCHOOL)
                remove(KEY_USER_MAJOR)
                remove(KEY_USER_EMAIL)
                remove(KEY_IS_LOGGED_IN)
                remove(KEY_IS_GUEST)
                remove("current_kaccount_id")
            }
            apply()
        }
    }

    /**
     * These key strings are the on-disk names, so renaming one leaves data already stored under
     * the old name unread.
     */
    companion object {
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val KEY_IS_GUEST = "is_guest"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_SCHOOL = "user_school"
        private const val KEY_USER_MAJOR = "user_major"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_DEADLINES = "deadlines_json"
        private const val KEY_WEEKLY_TASKS = "weekly_tasks_json"
        private const val KEY_INITIAL_CREDITS = "initial_credits"
        private const val KEY_INITIAL_GPA = "initial_gpa"
        private const val KEY_SUBJECTS = "subjects_gpa_json"
        private const val KEY_LIFETIME_COMPLETED_COUNT = "lifetime_completed_count"
        private const val KEY_IS_DARK_MODE = "is_dark_mode"
        
        // Khóa dữ liệu học kỳ
        private const val KEY_SEMESTER_SUBJECTS = "semester_subjects_json"
        private const val KEY_SEMESTER_TARGET_GPA = "semester_target_gpa"
    }
}
