/*
 * Click handler for one portal preset: it passes the preset's URL, the address-field state and the
 * WebView holder to navigateTo, then clears focus.
 */
package com.example.k_student.ui

import android.webkit.WebView

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

private class PresetClickAction(
    private val preset: PortalPreset,
    private val focusManager: FocusManager,
    private val inputUrlState: MutableState<String>,
    private val webViewInstanceState: MutableState<WebView?>,
) : () -> Unit {
    override fun invoke() {
        navigateTo(inputUrlState, webViewInstanceState, preset.url)
        focusManager.clearFocus()
    }
}
