/*
 * Turns ISO-8601 instant strings into display text in the device's default time zone, and compares
 * instants by minutes or against an edit window. Every function returns a neutral value ("",
 * Long.MAX_VALUE or false) for null, blank or unparsable input instead of throwing.
 */
package com.fendaria.vendorchat.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object TimeFormat {
    fun short(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            val ts = Instant.parse(iso).atZone(ZoneId.systemDefault())
            val today = LocalDate.now()
            val day = ts.toLocalDate()
            // The comparison uses local dates, so an instant at 23:50 yesterday in local time
            // shows "Yesterday", not its clock time.
            when {
                day == today -> ts.format(DateTimeFormatter.ofPattern("HH:mm"))
                day == today.minusDays(1) -> "Yesterday"
                else -> ts.format(DateTimeFormatter.ofPattern("dd/MM/yy"))
            }
        } catch (_: Exception) { "" }
    }

    fun time(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            val ts = Instant.parse(iso).atZone(ZoneId.systemDefault())
            ts.format(DateTimeFormatter.ofPattern("HH:mm"))
        } catch (_: Exception) { "" }
    }

    fun daySeparator(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            val ts = Instant.parse(iso).atZone(ZoneId.systemDefault()).toLocalDate()
            val today = LocalDate.now()
            when (ts) {
                today -> "Today"
                today.minusDays(1) -> "Yesterday"
                else -> ts.format(DateTimeFormatter.ofPattern("dd MMMM yyyy"))
            }
        } catch (_: Exception) { "" }
    }

    /** Absolute number of whole minutes between the two ISO timestamps, or Long.MAX_VALUE if either is missing or invalid. */
    fun minutesBetween(isoA: String?, isoB: String?): Long {
        if (isoA.isNullOrBlank() || isoB.isNullOrBlank()) return Long.MAX_VALUE
        return try {
            val a = Instant.parse(isoA); val b = Instant.parse(isoB)
            // abs() makes the argument order irrelevant, and toMinutes truncates, so 119 seconds
            // gives 1.
            java.time.Duration.between(a, b).abs().toMinutes()
        } catch (_: Exception) { Long.MAX_VALUE }
    }

    fun isWithinEditWindow(iso: String?, windowMinutes: Int): Boolean {
        if (iso.isNullOrBlank()) return false
        return try {
            // The window is measured back from now: with 15 minutes, a timestamp from 14 minutes
            // ago is inside and one from 16 minutes ago is not. A timestamp exactly on the
            // boundary is outside because isAfter is strict.
            Instant.parse(iso).isAfter(Instant.now().minusSeconds(windowMinutes * 60L))
        } catch (_: Exception) { false }
    }
}
