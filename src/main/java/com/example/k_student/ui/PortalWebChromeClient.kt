/*
 * Keeps the Compose loading and back/forward state in step with the WebView's load progress.
 */
package com.example.k_student.ui

import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableState

private class PortalWebChromeClient(
    private val webView: WebView,
    private val loadingState: MutableState<Boolean>,
    private val canGoBackState: MutableState<Boolean>,
    private val canGoForwardState: MutableState<Boolean>,
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Hide the loading indicator once the page is nearly loaded
        if (newProgress >= 90) {
            loadingState.value = false
        }
        // History can change while a page loads, so both flags are re-read on every progress
        // update, not only when it ends.
        canGoBackState.value = webView.canGoBack()
        canGoForwardState.value = webView.canGoForward()
    }
}
