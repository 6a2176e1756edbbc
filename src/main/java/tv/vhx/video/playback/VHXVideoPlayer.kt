package tv.vhx.video.playback

import android.content.Context
import android.widget.FrameLayout
import com.vimeo.player.core.VimeoVideoPlayer

/**
 * The app's video player: the player SDK's, going full screen the app's way ([VHXFullscreenBehavior]).
 */
class VHXVideoPlayer(context: Context, container: FrameLayout) : VimeoVideoPlayer(context, container) {

    init {
        fullscreenBehavior = VHXFullscreenBehavior()
    }
}
