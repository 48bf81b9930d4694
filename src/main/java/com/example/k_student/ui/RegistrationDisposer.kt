/*
 * Adapts a Firestore listener registration to DisposableEffectResult, removing the listener when
 * the effect is disposed.
 */
package com.example.k_student.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class RegistrationDisposer(private val registration: ListenerRegistration) : DisposableEffectResult {
        override fun dispose() {
            registration.remove()
        }
    }
