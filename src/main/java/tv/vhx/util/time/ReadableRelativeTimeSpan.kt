/*
 * Turns a millisecond duration into a localized relative-time string. fromMilliseconds picks the
 * largest TimeSpanUnit that fits at least once and is no smaller than the requested minimum. It
 * then divides by that unit and formats the whole count into the string resource chosen by that
 * unit's resolveResourceId, which is singular only for a count of exactly one.
 */
package tv.vhx.util.time

import androidx.annotation.StringRes
import kotlin.math.max
import tv.vhx.R
import tv.vhx.VHXApplication

object ReadableRelativeTimeSpan {

    fun fromMilliseconds(milliseconds: Long, minimumTimeSpanUnit: TimeSpanUnit = TimeSpanUnit.MINUTES): String {

        // Units are scanned largest first; e.g. 7,200,000 ms with the MINUTES default gives 0 for
        // YEARS, MONTHS and DAYS, then matches HOURS with a count of 2. If nothing matches, as
        // when the duration is shorter than the minimum unit, that minimum unit is used anyway.
        val minimumUnit = listOf(TimeSpanUnit.YEARS, TimeSpanUnit.MONTHS, TimeSpanUnit.DAYS, TimeSpanUnit.HOURS, TimeSpanUnit.MINUTES)
            .find { unit -> milliseconds / unit.value > 0 && unit.value >= minimumTimeSpanUnit.value }
            .let { minimumUnit -> minimumUnit ?: minimumTimeSpanUnit }

        // Zero or negative input ends up as a count of 0 here, which selects the plural resource.
        val relativeUnits = max(0L, milliseconds / minimumUnit.value)
        return String.format(VHXApplication.getString(minimumUnit.resolveResourceId(relativeUnits.toInt())), relativeUnits.toInt())
    }

    enum class TimeSpanUnit constructor(val value: Long, val resolveResourceId: (quantity: Int) -> Int) {
        MINUTES(1000 * 60.toLong(),
                resolveResourceId = { quantity -> resolveStringResource(quantity, R.string.general_time_since_minutes_format, R.string.general_time_since_minutes_plural_format) }
        ),
        HOURS(MINUTES.value * 60,
                resolveResourceId = { quantity -> resolveStringResource(quantity, R.string.general_time_since_hours_format, R.string.general_time_since_hours_plural_format) }
        ),
        DAYS(HOURS.value * 24,
                resolveResourceId = { quantity -> resolveStringResource(quantity, R.string.general_time_since_days_format, R.string.general_time_since_days_plural_format) }
        ),
        MONTHS(DAYS.value * 30,
                resolveResourceId = { quantity -> resolveStringResource(quantity, R.string.general_time_since_months_format, R.string.general_time_since_months_plural_format) }
        ),
        /**
         * Months are fixed at 30 days and years at 365 days, so both larger units are approximate.
         */
        YEARS(DAYS.value * 365,
                resolveResourceId = { quantity -> resolveStringResource(quantity, R.string.general_time_since_years_format, R.string.general_time_since_years_plural_format) })
    }

    internal fun resolveStringResource(quantity: Int, @StringRes singularRes: Int, @StringRes pluralRes: Int): Int {
        return if (quantity == 1) singularRes else pluralRes
    }
}
