package tv.vhx.sharedpreferences

import android.content.Context
import tv.vhx.extension.BooleanPreference
import tv.vhx.extension.IntPreference

class SegmentPreferences(context: Context) {

    // Track whether or not we've given Segment the user's traits after performing an `identify`.
    var hasSentSegmentIdentify: Boolean? by BooleanPreference(context, "persistent_settings", "has_sent_segment_identify_with_traits")


    var sendUserId: Boolean? by BooleanPreference(context, "persistent_settings", "send_user_id")


    /**
     * Only values from zero up that divide evenly by ten pass this check, so 30 is accepted and 25
     * is not.
     */
    var heartbeatFrequency: Int? by IntPreference(context, "persistent_settings", "segment_heartbeat_frequency") { it in 0..Int.MAX_VALUE && it % 10 == 0 }
}
