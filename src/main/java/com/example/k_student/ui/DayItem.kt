/*
 * Holds one day's short labels and full date, flagged when it is today.
 */
package com.example.k_student.ui

data class DayItem(val dayName: String, val dateNum: String, val fullDate: String, val isToday: Boolean = false)
