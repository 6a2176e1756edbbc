/*
 * Formats dates with patterns read from string resources and turns ISO 8601 period strings into an
 * approximate day count. Each formatter builds a new SimpleDateFormat in the default locale with
 * AM and PM symbols from resources. The date-time and time variants first check the minute of the
 * hour and pick a pattern without minutes when it is zero.
 */
package tv.vhx.util

import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tv.vhx.R
import tv.vhx.VHXApplication

object DateUtils {

    fun getFormattedDate(date: Date): String {
        return getFormattedDate(date, R.string.extensive_date_format)
    }

    fun getFormattedDateTime(date: Date, forceShowMinutes: Boolean = false): String {
        // A date at 14:00 picks the no-minutes pattern unless forceShowMinutes is true, while
        // 14:05 always picks the full one.
        return if (getMinutes(date) == 0 && !forceShowMinutes) {
            getFormattedDate(date, R.string.browse_featured_live_datetime_no_minutes_format)
        } else {
            getFormattedDate(date, R.string.browse_featured_live_datetime_format)
        }
    }

    fun getFormattedTime(date: Date): String {
        return if (getMinutes(date) == 0) {
            getFormattedDate(date, R.string.browse_featured_live_time_no_minutes_format)
        } else {
            getFormattedDate(date, R.string.browse_featured_live_time_format)
        }
    }

    /**
     * Adds up the years, months, weeks and days of an ISO 8601 duration such as "P1Y8M3D".
     *
     * @param durationInIso8601
     * @return int
     */
    fun getNumberOfDays(durationInIso8601: String): Int {
        val durationFormatter = durationInIso8601.substring(1)
        val years = durationFormatter.split("Y")
        val yearsWhole = years.size > 1
        val yearsFormatter = if (yearsWhole) years else null
        val parsedYear = yearsFormatter?.get(0) ?: "0"

        // Each unit splits what is left after the previous split, so a missing unit leaves a
        // single piece, counts as zero and passes the whole text on.
        val months = years[years.size - 1].split("M")
        val monthsWhole = months.size > 1
        val monthsFormatter = if (monthsWhole) months else null
        val parsedMonth = monthsFormatter?.get(0) ?: "0"

        val weeks = months[months.size - 1].split("W")
        val weeksWhole = weeks.size > 1
        val weeksFormatter = if (weeksWhole) weeks else null
        val parsedWeek = weeksFormatter?.get(0) ?: "0"

        val days = weeks[weeks.size - 1].split("D")
        val daysWhole = days.size > 1
        val daysFormatter = if (daysWhole) days else null
        val parsedDay = daysFormatter?.get(0) ?: "0"

        // For P1Y8M3D this gives 3 + 0*7 + 8*30 + 1*365 = 608, since months count as 30 days and
        // years as 365.
        return parsedDay.toInt() + (parsedWeek.toInt() * 7) + (parsedMonth.toInt() * 30) + (parsedYear.toInt() * 365)
    }

    private fun getFormattedDate(date: Date, resourceId: Int): String {
        val sdf = SimpleDateFormat(VHXApplication.getString(resourceId), Locale.getDefault())
        // Add custom AM-PM symbols to date formatter
        val dateFormatSymbols = DateFormatSymbols(Locale.getDefault())
        // The symbols object is built for the default locale, so only the AM and PM text is
        // replaced from resources.
        dateFormatSymbols.amPmStrings = arrayOf(
            VHXApplication.getString(R.string.general_time_am_symbol_format),
            VHXApplication.getString(R.string.general_time_pm_symbol_format)
        )
        sdf.dateFormatSymbols = dateFormatSymbols

        return sdf.format(date)
    }

    private fun getMinutes(date: Date): Int {
        // minute within the hour of the given date
        val sdf = SimpleDateFormat("m", Locale.ENGLISH)
        // If the text is not a number it falls back to -1, which never equals zero, so callers
        // choose the pattern with minutes.
        return sdf.format(date).toIntOrNull() ?: -1
    }
}
