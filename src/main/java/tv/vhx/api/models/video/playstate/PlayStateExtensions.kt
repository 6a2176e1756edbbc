/*
 * Computes whole percent watched, e.g. 30 of 120 seconds gives 25; zero duration gives 0.
 */
package tv.vhx.api.models.video.playstate

val PlayState.percentageViewed: Int
        get() {
            val percentage = (timeCode * 100f) / duration
            return if (percentage.isFinite()) percentage.toInt() else 0
        }
