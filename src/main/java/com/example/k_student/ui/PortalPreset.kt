/*
 * Pairs a portal's display name and icon string with its URL.
 */
package com.example.k_student.ui

data class PortalPreset(val name: String, val icon: String, val url: String)
