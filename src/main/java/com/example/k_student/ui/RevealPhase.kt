/*
 * Declares the three phases of a reveal: scanning, spinning, then celebration.
 */
package com.example.k_student.ui

enum class RevealPhase { SCANNING, SPINNING, CELEBRATION }
