/*
 * Signs a user into a K-Account by comparing password hashes, first against the Firestore accounts
 * document and then against a per-account cache held in prefs. A successful online check rewrites
 * that cache through saveLocalAccountCache and records the current account id. That cache is what
 * later lets the not-found branch and the exception branch accept the same password without the
 * document. Every path returns a KAuthResult instead of throwing, with a user-facing message on
 * failure.
 */
package com.example.k_student.data

import com.example.k_student.model.StudentLevel
import com.example.k_student.model.UserProfile
import kotlinx.coroutines.tasks.await

internal suspend fun KAccountService.login(
    usernameInput: String,
    passwordInput: String
): KAuthResult {
    val cleanUser = usernameInput.trim()
    // The sanitized id serves as the Firestore document id and as the suffix of every prefs key,
    // so the online and offline lookups always target the same account.
    val accountId = sanitizeId(cleanUser)
    // Only hashes are ever compared, both against the stored field and against the cached value;
    // the raw password is not stored or compared.
    val passHash = KAccountService.hashPassword(passwordInput)

    // The check runs on the sanitized id rather than the raw input, so input that sanitizes to
    // blank is rejected here before any network call.
    if (accountId.isBlank()) {
        return KAuthResult(false, "Vui lòng nhập tên tài khoản hoặc email!")
    }
    if (passwordInput.isBlank()) {
        return KAuthResult(false, "Vui lòng nhập mật khẩu!")
    }

    return try {
        val docRef = firestore.collection(KAccountService.COLLECTION_ACCOUNTS).document(accountId)
        val snapshot = docRef.get().await()

        if (snapshot.exists()) {
            // 1. TÀI KHOẢN TỒN TẠI TRÊN FIREBASE -> XÁC THỰC MẬT KHẨU ONLINE MỚI NHẤT
            val storedHash = snapshot.getString("passwordHash") ?: ""
            // When the document exists, its hash is decisive: a mismatch fails here even if the
            // cached hash on the device would still match.
            if (storedHash != passHash) {
                return KAuthResult(false, "Mật khẩu không chính xác! Vui lòng thử lại.")
            }

            val name = snapshot.getString("name") ?: cleanUser
            val school = snapshot.getString("school") ?: ""
            val major = snapshot.getString("major") ?: ""
            // A missing counter defaults to 0, and the level below is derived from it.
            val lifetimeCount = snapshot.getLong("lifetimeCompletedCount")?.toInt() ?: 0
            val lastBackup = snapshot.getLong("lastBackupTime") ?: 0L

            val level = StudentLevel.fromCount(lifetimeCount)

            // ĐỒNG BỘ BỘ NHỚ ĐIỆN THOẠI ĐỂ CHẠY OFFLINE
            saveLocalAccountCache(accountId, passHash, name, school, major, lifetimeCount)
            saveCurrentAccountId(accountId)

            val profile = UserProfile(
                name = name,
                school = school,
                major = major,
                username = cleanUser,
                isLoggedIn = false,
                isKAccountLoggedIn = true
            )
            KAuthResult(
                isSuccess = true,
                message = "Đăng nhập K-Account thành công!",
                profile = profile,
                level = level,
                lifetimeCompletedCount = lifetimeCount,
                cloudBackupAvailable = lastBackup > 0L,
                lastBackupTime = lastBackup
            )
        } else {
            // 2. TÀI KHOẢN KHÔNG TỒN TẠI TRÊN FIREBASE -> DÒ TÌM TRONG BỘ NHỚ MÁY (OFFLINE CACHE)
            val localHash = prefs.getString(KAccountService.KEY_LOCAL_HASH_PREFIX + accountId, null)
            // A null cached hash means this account was never cached on the device, which produces
            // the not-found message rather than a wrong-password message.
            if (localHash != null) {
                if (localHash == passHash) {
                    val name = prefs.getString(KAccountService.KEY_LOCAL_NAME_PREFIX + accountId, cleanUser) ?: cleanUser
                    val school = prefs.getString(KAccountService.KEY_LOCAL_SCHOOL_PREFIX + accountId, "") ?: ""
                    val major = prefs.getString(KAccountService.KEY_LOCAL_MAJOR_PREFIX + accountId, "") ?: ""
                    val count = prefs.getInt(KAccountService.KEY_LOCAL_COUNT_PREFIX + accountId, 0)

                    saveCurrentAccountId(accountId)

                    val profile = UserProfile(
                        name = name,
                        school = school,
                        major = major,
                        username = cleanUser,
                        isLoggedIn = false,
                        isKAccountLoggedIn = true
                    )
                    // Offline results set no backup fields, so cloudBackupAvailable and
                    // lastBackupTime keep whatever defaults KAuthResult gives them.
                    KAuthResult(
                        isSuccess = true,
                        message = "Đăng nhập thành công (Dữ liệu Offline)!",
                        profile = profile,
                        level = StudentLevel.fromCount(count),
                        lifetimeCompletedCount = count
                    )
                } else {
                    KAuthResult(false, "Mật khẩu không chính xác!")
                }
            } else {
                KAuthResult(false, "Không tìm thấy tài khoản '${cleanUser}'! Vui lòng kiểm tra lại hoặc Đăng Ký.")
            }
        }
    } catch (e: Exception) {
        // Any exception from the try block, including one thrown by the cache writes in the online
        // branch, ends up here and falls back to the cached hash.
        e.printStackTrace()
        // Xử lý lỗi (ví dụ lỗi kết nối mạng): thử đăng nhập bằng bộ nhớ offline
        val localHash = prefs.getString(KAccountService.KEY_LOCAL_HASH_PREFIX + accountId, null)
        // A missing cache and a wrong password are treated alike here, and both produce the error
        // message built from the exception.
        if (localHash != null && localHash == passHash) {
            val name = prefs.getString(KAccountService.KEY_LOCAL_NAME_PREFIX + accountId, cleanUser) ?: cleanUser
            val school = prefs.getString(KAccountService.KEY_LOCAL_SCHOOL_PREFIX + accountId, "") ?: ""
            val major = prefs.getString(KAccountService.KEY_LOCAL_MAJOR_PREFIX + accountId, "") ?: ""
            val count = prefs.getInt(KAccountService.KEY_LOCAL_COUNT_PREFIX + accountId, 0)

            saveCurrentAccountId(accountId)

            val profile = UserProfile(
                name = name,
                school = school,
                major = major,
                username = cleanUser,
                isLoggedIn = false,
                isKAccountLoggedIn = true
            )
            KAuthResult(
                isSuccess = true,
                message = "Đăng nhập offline thành công!",
                profile = profile,
                level = StudentLevel.fromCount(count),
                lifetimeCompletedCount = count
            )
        } else {
            KAuthResult(
                isSuccess = false,
                message = "Lỗi đăng nhập: ${e.localizedMessage ?: "Vui lòng kiểm tra kết nối mạng!"}"
            )
        }
    }
}
