/*
 * Maps a fetched Video to a detail fragment built from the stored videoId, not the emitted Video,
 * with the trailer hidden.
 */
package tv.vhx.home

import io.reactivex.functions.Function

import tv.vhx.api.models.video.Video
import tv.vhx.video.VideoDetailFragment

internal class FetchVideoDetailFunction(
    private val videoId: Long) : Function<Video, VideoDetailFragment> {
    override fun apply(video: Video): VideoDetailFragment {
        return VideoDetailFragment.newInstance(videoId, showTrailer = false)
    }
}
