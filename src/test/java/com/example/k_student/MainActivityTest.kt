package com.example.k_student

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import com.example.k_student.ui.NavigationTab
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun welcomeThenGuestShowsTheFourTabs() {
        rule.onNodeWithText("Dùng ngay với tư cách Khách").performClick()
        NavigationTab.entries.forEach { rule.onNodeWithText(it.title).assertExists() }
        rule.onNodeWithText("Xin chào, Sinh viên Khách 👋").assertExists()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun notificationTapOpensHome() {
        rule.onNodeWithText("Dùng ngay với tư cách Khách").performClick()
        rule.onNodeWithText(NavigationTab.GPA.title).performClick()
        rule.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
                rule.activity, Intent(rule.activity, MainActivity::class.java).putExtra("navigate_to", "home")
            )
        }
        rule.onNodeWithText("Xin chào, Sinh viên Khách 👋").assertExists()
    }
}
