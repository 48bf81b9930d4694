/*
 * Mirrors the WebView's page lifecycle into Compose state. A page start sets loading, and a finish
 * clears it. Both record the URL, copy it to the address field unless that field has focus, and
 * refresh the back/forward flags from the WebView passed in.
 */
package com.example.k_student.ui

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

private class PortalWebViewClient(
    private val webView: WebView,
    private val loadingState: MutableState<Boolean>,
    private val currentUrlState: MutableState<String>,
    private val urlFocusedState: MutableState<Boolean>,
    private val inputUrlState: MutableState<String>,
    private val canGoBackState: MutableState<Boolean>,
    private val canGoForwardState: MutableState<Boolean>,
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        loadingState.value = true
        // A null URL leaves the last known URL in place rather than clearing it.
        if (url != null) {
            currentUrlState.value = url
            // Don't overwrite what the user is typing in the address field
            if (!urlFocusedState.value) {
                inputUrlState.value = url
            }
        }
        canGoBackState.value = webView.canGoBack()
        canGoForwardState.value = webView.canGoForward()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // The chrome client also clears this at progress 90, so whichever comes first hides the
        // indicator.
        loadingState.value = false
        if (url != null) {
            currentUrlState.value = url
            if (!urlFocusedState.value) {
                inputUrlState.value = url
            }
        }
        canGoBackState.value = webView.canGoBack()
        canGoForwardState.value = webView.canGoForward()
    }
}
