/*
 * Adapts a Firestore listener registration into a Compose effect result whose disposal removes
 * that listener.
 */
package com.example.k_student.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class ListenerDisposable(private val registration: ListenerRegistration) : DisposableEffectResult {
    override fun dispose() {
        registration.remove()
    }
}
