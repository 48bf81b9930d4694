package com.example.k_student

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput

// Types into the text field labelled so, replacing what it held
fun SemanticsNodeInteractionsProvider.type(label: String, value: String) {
    onNodeWithText(label).performTextClearance()
    onNodeWithText(label).performTextInput(value)
}

fun SemanticsNodeInteractionsProvider.click(text: String) {
    onNodeWithText(text).performClick()
}
