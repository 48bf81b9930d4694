/*
 * These tests run StudentRepository under Robolectric against the application context, and each
 * check reads back what the repository itself stored. They cover how weekly tasks are normalised
 * on save, how the lifetime completed count is seeded and kept at zero or above, how
 * account-scoped data is set aside on logout and brought back by account id, and how a cloud
 * backup payload replaces only the lists it carries. JUnit builds the class once per test, so
 * every test gets its own repository.
 */
package com.example.k_student.data

import androidx.test.core.app.ApplicationProvider
import com.example.k_student.model.Deadline
import com.example.k_student.model.SubjectScore
import com.example.k_student.model.WeeklyTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StudentRepositoryTest {
    private val repo = StudentRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun weeklyTasksDropBlankTitlesAndRepeatsOfDayAndTitle() {
        // Tasks are kept per day plus trimmed, case-insensitive title. Task 2 repeats task 1's
        // title on T2 in other casing and is dropped. Task 3 has the same title on T3 and stays.
        // Task 4 is blank once trimmed and is dropped.
        repo.saveWeeklyTasks(
            listOf(
                WeeklyTask("1", " Toán ", "A", "Tiết 1", "T2"),
                WeeklyTask("2", "toán", "B", "Tiết 4", "T2"),
                WeeklyTask("3", "Toán", "C", "Tiết 1", "T3"),
                WeeklyTask("4", "  ", "D", "Tiết 1", "T4")
            )
        )
        assertEquals(listOf("1" to "T2", "3" to "T3"), repo.getWeeklyTasks().map { it.id to it.dayOfWeek })
        // The kept title is stored trimmed, so " Toán " comes back as "Toán".
        assertEquals("Toán", repo.getWeeklyTasks().first().title)
    }

    @Test
    fun lifetimeCountIsSeededOnceAndNeverNegative() {
        repo.saveDeadlines(listOf(Deadline("a", "x", "s", "Hôm nay", "", isCompleted = true), Deadline("b", "y", "s", "Hôm nay", "")))
        assertEquals(1, repo.getLifetimeCompletedCount())
        assertFalse(repo.markDeadlineCompletedById("missing"))
        repo.markDeadlineCompletedById("b")
        repo.saveDeadlines(emptyList())
        assertEquals(2, repo.getLifetimeCompletedCount())
        repo.setLifetimeCompletedCount(0)
        // Decrementing from 0 must leave 0, not -1.
        repo.decrementLifetimeCompletedCount()
        assertEquals(0, repo.getLifetimeCompletedCount())
    }

    @Test
    fun accountsKeepSeparateDataAcrossLogout() {
        // The id is saved as " An " and restored as "an", so ids are matched after trimming and
        // lowercasing.
        repo.saveCurrentKAccountId(" An ")
        repo.saveDeadlines(listOf(Deadline("a", "Đồ án", "s", "Hôm nay", "")))
        repo.saveInitialGpa(3.2f)
        repo.logout()
        assertEquals(emptyList<Deadline>(), repo.getDeadlines())
        assertFalse(repo.getUserProfile().isLoggedIn)

        // Restoring a different id ("binh") must show none of An's deadlines or subjects, even
        // though logout kept them.
        repo.restoreAccountScopedData("binh")
        assertEquals(emptyList<Deadline>(), repo.getDeadlines())
        assertEquals(emptyList<SubjectScore>(), repo.getSemesterSubjects())
        repo.restoreAccountScopedData("an")
        assertEquals("Đồ án", repo.getDeadlines().single().title)
        assertEquals(3.2f, repo.getInitialGpa(), 0f)
    }

    @Test
    fun cloudBackupOverwritesOnlyWhatItHolds() {
        repo.saveSubjects(listOf(SubjectScore("1", "Toán", 3, 3.5f)))
        assertEquals(repo.getSubjects(), repo.getSemesterSubjects())   // no semester list stored yet
        // The payload sets only lastBackupTime and deadlines, so the subjects keep their value,
        // the deadlines are replaced and the backup time becomes 42.
        repo.applyCloudBackupPayload(CloudBackupPayload(lastBackupTime = 42, deadlines = listOf(Deadline("d", "x", "s", "", ""))))
        assertEquals("Toán", repo.getSubjects().single().name)
        assertEquals("d", repo.getDeadlines().single().id)
        assertEquals(42L, repo.getLastBackupTime())
    }
}
