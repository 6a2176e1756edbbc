package tv.vhx.api.models

import java.util.Date

/**
 * Stores dates as epoch milliseconds.
 */
class DateTypeConverter {

    fun toLong(value: Date?): Long? = value?.time

    fun toDate(value: Long?): Date? = value?.let { Date(it) }
}
