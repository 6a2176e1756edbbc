package tv.vhx.api.models.video

import android.text.format.DateUtils
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The length as a clock, e.g. "1:02:05".
 */
val Video.formattedDuration: String
    get() = DateUtils.formatElapsedTime(duration.seconds)

/**
 * The length in whole minutes with its unit, e.g. "62 min"; at least 1.
 */
val Video.formattedDurationSuffixed: String
    get() = VHXApplication.getString(R.string.general_duration_minutes_format).format(maxOf(1, TimeUnit.SECONDS.toMinutes(duration.seconds)))

fun Video.getParentName(): String? = metadata?.getParentName()
