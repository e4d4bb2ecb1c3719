/*
 * Date helpers for formatting and day comparison in the default time zone and locale.
 * formatTimestamp picks between a date and a clock time through formatDate. The three isSameDay
 * overloads funnel into the Calendar one, which compares era, year and day of year.
 */
package com.obdario.common.ui

import android.content.Context
import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

object DateUtils {

    /**
     * Returns null for a null or empty pattern; an invalid pattern makes SimpleDateFormat throw
     * IllegalArgumentException.
     */
    fun formatDate(pattern: String, date: Date): String? {
        return if (TextUtils.isEmpty(pattern)) {
            null
        } else SimpleDateFormat(pattern).format(date)
    }

    /**
     * Midnight at the start of the current day, built from year, month and day only.
     */
    val today: Date
        get() {
            val c = Calendar.getInstance()
            return GregorianCalendar(
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
            ).time
        }

    /**
     * timestamp is in seconds. A value more than 86400 s old gives yyyy-MM-dd, otherwise HH:mm;
     * for example, one from 3600 s ago gives its clock time. Zero gives an empty string.
     */
    fun formatTimestamp(context: Context, timestamp: Long): String? {
        if (timestamp == 0L) return ""
        var time: String?

        val between = System.currentTimeMillis() / 1000 - timestamp
        time = if (between > 24 * 3600) {
            formatDate(
                "yyyy-MM-dd",
                Date(timestamp * 1000)
            )
        } else {
            formatDate("HH:mm", Date(timestamp * 1000))
        }
        return time ?: ""
    }

    /**
     * Are 2 dates the same day?
     *
     *
     * dates to check, not altered, not null.
     * @return date1 == date2.
     * @throws IllegalArgumentException if date1 or date2 is null.
     */
    fun isSameDay(date1: Date?, date2: Date?): Boolean {
        if (date1 == null || date2 == null) {
            throw IllegalArgumentException("Dates must not be null")
        }
        val cal1 = Calendar.getInstance()
        cal1.time = date1
        val cal2 = Calendar.getInstance()
        cal2.time = date2
        return isSameDay(cal1, cal2)
    }

    /**
     * Are 2 calendars the same day?
     *
     *
     * calendars to check, not altered, not null.
     * @return cal1 == cal2.
     * @throws IllegalArgumentException if cal1 or cal2 is null.
     */
    fun isSameDay(cal1: Calendar?, cal2: Calendar?): Boolean {
        if (cal1 == null || cal2 == null) {
            throw IllegalArgumentException("Dates must not be null")
        }
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Unlike formatTimestamp, these take millisecond values.
     */
    fun isSameDay(d: Long, d1: Long): Boolean {
        return isSameDay(Date(d), Date(d1))
    }

    fun formatTimeInZone(timezone: String?): String {
        val currentDate = Date()
        // A null or empty zone uses the default time zone.
        if (TextUtils.isEmpty(timezone)) return formatDate("HH:mm", currentDate)!!
        val df = SimpleDateFormat("HH:mm")
        // An unknown zone ID makes getTimeZone fall back to GMT.
        df.timeZone = TimeZone.getTimeZone(timezone)
        val convertedTime = df.format(currentDate)
        Logger.log("converted time: $convertedTime")
        return convertedTime
    }
}
