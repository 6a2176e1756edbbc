/*
 * Supplies the Leanback seek bar with seek positions spaced evenly from the video duration, built
 * once at construction, and reports no thumbnail for any position.
 */
package tv.vhx.tv.player

import androidx.leanback.widget.PlaybackSeekDataProvider
import com.vimeo.player.core.PlaybackInfo

class TvPlaybackSeekProvider(
        private val playbackInfo: PlaybackInfo
) : PlaybackSeekDataProvider() {

    private val mSeekPositions: LongArray

    init {

        // create 10 second interval seek positions

        val interval = 10000L
        // Example: a 25000 ms video gives 25000 / 10000 + 1 = 3 positions (0, 10000 and 20000);
        // the +1 keeps position 0 for videos under ten seconds.
        val num = (playbackInfo.videoDuration / interval) + 1
        mSeekPositions = LongArray(num.toInt())

        for (i in 0 until num) {
            mSeekPositions[i.toInt()] = (i * interval)
        }
    }

    override fun getSeekPositions() = mSeekPositions

    override fun getThumbnail(index: Int, callback: ResultCallback) {
        callback.onThumbnailLoaded(null, index)
    }
}
