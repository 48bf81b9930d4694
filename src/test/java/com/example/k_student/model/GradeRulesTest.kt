/*
 * These tests check the pure grading rules: SubjectScore.letterGrade boundaries,
 * ScholarshipTier.evaluate over GPA, credits and two flags, weightedGpa with and without a
 * carried-over record, and StudentLevel.fromCount thresholds.
 */
package com.example.k_student.model

import com.example.k_student.ui.weightedGpa
import org.junit.Assert.assertEquals
import org.junit.Test

class GradeRulesTest {
    @Test
    fun letterGradeBoundsAreInclusive() {
        // Each boundary is paired with a value just below it. 3.6 is A but 3.59 is B+, and
        // anything under 1.0, negatives included, is F.
        val grades = listOf(4.0f, 3.6f, 3.59f, 3.2f, 2.8f, 2.4f, 2.0f, 1.5f, 1.0f, 0.99f, -1f)
            .map { SubjectScore("1", "m", 3, it).letterGrade }
        assertEquals(listOf("A", "A", "B+", "B+", "B", "C+", "C", "D+", "D", "F", "F"), grades)
    }

    @Test
    fun scholarshipTiers() {
        assertEquals(ScholarshipTier.EXCELLENT, ScholarshipTier.evaluate(3.6f, 12, false, false))
        // Setting the fourth argument lowers 3.8 to GOOD. 12 credits still qualify but 11 do not,
        // and a true third argument gives NONE even at 4.0.
        assertEquals(ScholarshipTier.GOOD, ScholarshipTier.evaluate(3.8f, 15, false, true))
        assertEquals(ScholarshipTier.FAIR, ScholarshipTier.evaluate(2.5f, 15, false, false))
        assertEquals(ScholarshipTier.NONE, ScholarshipTier.evaluate(2.49f, 15, false, false))
        assertEquals(ScholarshipTier.NONE, ScholarshipTier.evaluate(4.0f, 11, false, false))
        assertEquals(ScholarshipTier.NONE, ScholarshipTier.evaluate(4.0f, 20, true, false))
    }

    @Test
    fun gpaWeightsByCreditsAndCarriesTheOldRecord() {
        val subjects = listOf(SubjectScore("1", "a", 3, 4.0f), SubjectScore("2", "b", 1, 2.0f))
        assertEquals(3.5f, weightedGpa(subjects), 1e-4f)
        // (3·4.0 + 1·2.0) / 4 = 3.5. Adding 6 old credits at 2.833333 gives (17 + 14) / 10 = 3.1.
        // An empty list gives 0 rather than NaN.
        assertEquals(3.1f, weightedGpa(subjects, InitialGpaConfig(6, 2.833333f)), 1e-4f)
        assertEquals(0f, weightedGpa(emptyList()), 0f)
    }

    @Test
    fun levelsFollowTheLifetimeCount() {
        // 9 is still NOVICE, 10 reaches DILIGENT, and a huge count stops at the last level.
        assertEquals(StudentLevel.NOVICE, StudentLevel.fromCount(9))
        assertEquals(StudentLevel.DILIGENT, StudentLevel.fromCount(10))
        assertEquals(StudentLevel.entries.last(), StudentLevel.fromCount(10_000))
    }
}
