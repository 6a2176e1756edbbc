/*
 * Builds display text for a collection, such as "3 Seasons", choosing between singular and plural
 * string resources based on its counts.
 */
package tv.vhx.api.models.collection

import tv.vhx.R
import tv.vhx.VHXApplication

val Collection.formattedCount: String
    get() {
        return when {
            // Seasons take priority over videos, so seasonsCount 2 with videosCount 10 gives "2"
            // plus the plural season text.
            seasonsCount > 0 -> {
                "$seasonsCount ${formattedSeasonsText}"
            }

            // This branch is used only when there are no seasons, so seasonsCount 0 with
            // videosCount 1 gives "1" plus the singular video text. With both counts at 0 the
            // result is empty.
            videosCount > 0 -> {
                "$videosCount ${formattedVideosText}"
            }

            else -> {
                ""
            }
        }
    }

val Collection.formattedSeasonsText: String
    get() {
        // Any count other than 1, including 0, uses the plural string.
        return if (seasonsCount != 1) {
            VHXApplication.getString(R.string.general_item_detail_season_plural_text)
        } else {
            VHXApplication.getString(R.string.general_item_detail_season_text)
        }
    }

val Collection.formattedVideosText: String
    get() {
        return if (videosCount != 1) {
            VHXApplication.getString(R.string.general_item_detail_video_plural_text)
        } else {
            VHXApplication.getString(R.string.general_item_detail_video_text)
        }
    }
