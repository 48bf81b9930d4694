/*
 * Adds a suspend extension on KAccountService that creates a new account on the IO dispatcher. It
 * validates the input, hashes the password, and checks Firestore for a document keyed by the
 * sanitized id. If no such document exists, it writes one, then caches the account locally and
 * marks it as current. If any Firestore call throws, it skips the cloud check, saves the account
 * only on the device, and still reports success.
 */
package com.example.k_student.data

import com.example.k_student.model.StudentLevel
import com.example.k_student.model.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Hỗ trợ Đăng ký / Tạo tài khoản K-Account Mới
 */
suspend fun KAccountService.register(
    usernameInput: String,
    passwordInput: String,
    nameInput: String,
    schoolInput: String,
    majorInput: String
): KAuthResult = withContext(Dispatchers.IO) {
    val cleanUser = usernameInput.trim()
    // The minimum-length check below uses this sanitized id, not the raw text, so an input that
    // sanitizeId shortens below 3 characters is rejected.
    val accountId = sanitizeId(cleanUser)

    if (accountId.length < 3) {
        return@withContext KAuthResult(false, "Tên tài khoản phải có ít nhất 3 ký tự!")
    }
    if (passwordInput.length < 6) {
        return@withContext KAuthResult(false, "Mật khẩu phải có ít nhất 6 ký tự!")
    }
    if (nameInput.isBlank()) {
        return@withContext KAuthResult(false, "Vui lòng nhập họ và tên của bạn!")
    }

    // Hashed once before the try so the cloud document and the local cache store the same hash on
    // either path.
    val passHash = KAccountService.hashPassword(passwordInput)

    try {
        val docRef = firestore.collection(KAccountService.COLLECTION_ACCOUNTS).document(accountId)
        val snapshot = docRef.get().await()
        // A taken id returns failure without touching the local cache or the current account.
        if (snapshot.exists()) {
            KAuthResult(false, "Tên tài khoản '$cleanUser' đã tồn tại! Vui lòng chọn tên khác.")
        } else {
            // The email field copies the username only when it contains "@", otherwise it is
            // empty; counters and the backup time start at zero.
            val docData = hashMapOf<String, Any>(
                "accountId" to accountId,
                "username" to cleanUser,
                "name" to nameInput.trim(),
                "school" to schoolInput.trim(),
                "major" to majorInput.trim(),
                "email" to if (cleanUser.contains("@")) cleanUser else "",
                "passwordHash" to passHash,
                "lifetimeCompletedCount" to 0,
                "lastBackupTime" to 0L,
                "createdAt" to System.currentTimeMillis()
            )
            docRef.set(docData).await()
            // Reached only after set completes, so the local copy mirrors what was written to
            // Firestore.
            saveLocalAccountCache(accountId, passHash, nameInput.trim(), schoolInput.trim(), majorInput.trim(), 0)
            saveCurrentAccountId(accountId)
            
            KAuthResult(
                isSuccess = true,
                message = "Tạo tài khoản K-Account thành công!",
                profile = UserProfile(nameInput.trim(), schoolInput.trim(), majorInput.trim(), cleanUser, false, true),
                level = StudentLevel.NOVICE,
                lifetimeCompletedCount = 0
            )
        }
    } catch (e: Exception) {
        // Catches errors from both get and set, so a duplicate id goes undetected whenever the
        // lookup itself fails.
        e.printStackTrace()
        // Fallback: lưu tài khoản trên thiết bị khi thao tác với Firestore thất bại
        saveLocalAccountCache(accountId, passHash, nameInput.trim(), schoolInput.trim(), majorInput.trim(), 0)
        saveCurrentAccountId(accountId)
        KAuthResult(
            isSuccess = true,
            message = "Đã tạo tài khoản K-Account trên thiết bị (Offline mode)!",
            profile = UserProfile(nameInput.trim(), schoolInput.trim(), majorInput.trim(), cleanUser, false, true),
            level = StudentLevel.NOVICE,
            lifetimeCompletedCount = 0
        )
    }
}
