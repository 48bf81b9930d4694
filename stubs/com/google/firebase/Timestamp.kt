// Stand-in for com.google.firebase.Timestamp (Firebase is served by no registry here): only what KStudent calls.
package com.google.firebase

import java.util.Date

/**
 * Keeps only the Date; Firebase's Timestamp also offers seconds, nanoseconds and now().
 */
class Timestamp(private val date: Date) {
    fun toDate(): Date = date
}
