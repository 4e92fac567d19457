package com.pelvara.typ.helpers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Date formatting between the server's formats and the ones shown, and the date-of-birth checks.
 */
object DateHelper {

    fun getFormattedDate(pattern: String, calendar: Calendar): String {
        // Locale.US keeps digits and month names in the server's form whatever language the device
        // uses.
        return SimpleDateFormat(pattern, Locale.US).format(calendar.time)
    }

    /**
     * An empty or unreadable value gives "".
     */
    fun getFormattedDate(inPattern: String, outPattern: String, value: String): String {
        return try {
            // parse(String) throws rather than returning null. Example: "12/05/2024" with
            // "dd/MM/yyyy" into "yyyy-MM-dd" gives "2024-05-12".
            SimpleDateFormat(outPattern, Locale.US).format(SimpleDateFormat(inPattern, Locale.US).parse(value)!!)
        } catch (e: ParseException) {
            ""
        }
    }

    /**
     * An unreadable value gives the current date and time.
     */
    fun getFormattedCalendar(pattern: String, value: String): Calendar {
        val calendar = Calendar.getInstance()
        try {
            // When parsing fails the calendar still holds the moment of the call.
            calendar.time = SimpleDateFormat(pattern, Locale.US).parse(value)!!
        } catch (e: ParseException) {
        }
        return calendar
    }

    /**
     * True when the picked date lies after now, which the callers refuse.
     */
    fun compareDate(now: Date, picked: Date): Boolean {
        // The same instant is not after now, so it is accepted.
        return picked.after(now)
    }

    fun differenceInDays(from: Calendar, to: Calendar): Long {
        // The count truncates toward zero: 47 hours give 1, and a "to" before "from" gives a
        // negative count. A day shortened by daylight saving counts as 0.
        return TimeUnit.MILLISECONDS.toDays(to.timeInMillis - from.timeInMillis)
    }
}
