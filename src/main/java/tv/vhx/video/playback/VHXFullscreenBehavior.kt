/*
 * Switches the hosting activity into and out of fullscreen video playback for the player core's
 * FullscreenBehavior. Entering and exiting each post their work to the window's decor view. That
 * work sets the requested orientation and the system UI visibility flags, updates the shared
 * fullscreen field, then reports through finishedFullscreenTransition. When ownerActivity is null,
 * neither call does anything.
 */
package tv.vhx.video.playback

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.View
import com.vimeo.player.core.FullscreenBehavior
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

class VHXFullscreenBehavior(isFullscreen: Boolean = false) : FullscreenBehavior() {

    /**
     * isFullscreen() reads this field, and only the posted runnables change it, so it keeps its
     * old value until the posted work has run.
     */
    private var fullscreen: Boolean = isFullscreen

    override fun isFullscreen(): Boolean {
        return fullscreen
    }

    override fun enterFullscreen() {
        ownerActivity?.let { activity ->
            activity.window.decorView.post {

                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

                activity.window.decorView.systemUiVisibility = getSystemUiFullscreenFlags(activity)

                fullscreen = true
                finishedFullscreenTransition(fullscreen)
            }
        }
    }

    override fun exitFullscreen() {
        ownerActivity?.let { activity ->
            activity.window.decorView.post {

                // Phones are locked back to portrait, while every other device type hands
                // orientation back to the system.
                val orientation = when (Device.type) {
                    Device.Type.PHONE -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }

                activity.requestedOrientation = orientation

                activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or ThemeManager.getThemeStatusBarFlags(activity)

                fullscreen = false
                finishedFullscreenTransition(fullscreen)
            }
        }
    }

    companion object {
        /**
         * Immersive sticky is only added from KitKat on; below that it contributes 0, so only the
         * hide and layout flags apply.
         */
        private val SYSTEM_UI_FULLSCREEN_FLAGS =
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY else 0) or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

        /**
         * The theme's status bar flags are ORed in so that fullscreen keeps the same status bar
         * styling as the non-fullscreen state set in exitFullscreen.
         */
        fun getSystemUiFullscreenFlags(context: Context) = SYSTEM_UI_FULLSCREEN_FLAGS or ThemeManager.getThemeStatusBarFlags(context)
    }

}
