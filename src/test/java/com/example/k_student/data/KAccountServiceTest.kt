/*
 * Tests KAccountService under Robolectric against a live FirebaseFirestore instance: registration
 * and login checks, lenient announcement parsing, and admin-name checks. Each test instance draws
 * a random account name, which serves both as the username and as part of a scratch collection
 * name.
 */
package com.example.k_student.data

import androidx.test.core.app.ApplicationProvider
import com.example.k_student.model.AppAnnouncement
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KAccountServiceTest {
    private val service = KAccountService(ApplicationProvider.getApplicationContext())
    /**
     * The result looks like u_1a2b3c4d, 10 characters, so it passes the 3-character minimum
     * checked just below.
     */
    private val name = "u_" + UUID.randomUUID().toString().take(8)

    @Test
    fun logInRefusals() = runBlocking {
        assertEquals("Tên tài khoản phải có ít nhất 3 ký tự!", service.register("a!", "matkhau123", "A", "", "").message)
        assertEquals("Vui lòng nhập họ và tên của bạn!", service.register(name, "matkhau123", " ", "", "").message)
        assertTrue(service.register(name, "matkhau123", "An", "UTH", "AI").isSuccess)

        assertEquals("Mật khẩu không chính xác! Vui lòng thử lại.", service.login(name, "sai").message)
        assertTrue(service.login("khong_co_$name", "matkhau123").message.startsWith("Không tìm thấy tài khoản"))
        // The test expects login to find the account even with surrounding spaces and upper case.
        val ok = service.login(" ${name.uppercase()} ", "matkhau123")
        assertEquals(listOf("An", "UTH", "AI"), ok.profile!!.let { listOf(it.name, it.school, it.major) })

        // With the network off, a lookup of a missing account must still fail. The finally block
        // turns the network back on even if the assertion throws.
        FirebaseFirestore.getInstance().disableNetwork()
        try {
            assertFalse(service.login("khong_co_$name", "matkhau123").isSuccess)
        } finally {
            FirebaseFirestore.getInstance().enableNetwork()
        }
    }

    @Test
    fun announcementsAreReadLeniently() = runBlocking {
        val doc = FirebaseFirestore.getInstance().collection("lenient_$name").document("d1").apply {
            set(mapOf("title" to "\"Lịch thi\"", "enabled" to "yes", "actionUrl" to "kstudent.example", "updatedAt" to "1700")).await()
        }.get().await()
        val read = service.parseAnnouncementDocRaw(doc)!!
        assertEquals(listOf("d1", "Lịch thi", "NOTICE", "https://kstudent.example", 1700L),
            listOf(read.id, read.title, read.type, read.actionUrl, read.updatedAt))
        assertTrue(read.enabled)

        // the newest announcement, once disabled, is none (the open apps of later tests see none either)
        service.publishAnnouncement(AppAnnouncement(title = "Tắt", enabled = false))
        assertNull(service.fetchLatestAnnouncement())
        assertFalse(service.isAdminAccount("guest"))
        assertTrue(service.isAdminAccount("admin"))
    }
}
