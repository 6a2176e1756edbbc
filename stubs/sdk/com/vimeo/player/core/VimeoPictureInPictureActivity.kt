// Stand-in for the player SDK's picture-in-picture activity and its adapter
// (com.vimeo.player.core.VimeoPictureInPictureActivity / VimeoPictureInPictureAdapter): when the user
// leaves the activity, it enters picture-in-picture if the device supports it and the adapter agrees.
package com.vimeo.player.core

import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity

interface VimeoPictureInPictureAdapter {
    fun shouldEnterPictureInPictureMode(): Boolean

    fun getPictureInPictureParams(builderAction: PictureInPictureParams.Builder.() -> Unit): PictureInPictureParams

    fun getRemoteActionsList(): List<RemoteAction>
}

open class VimeoPictureInPictureActivity : AppCompatActivity() {

    private var pictureInPictureAdapter: VimeoPictureInPictureAdapter? = null

    fun setVimeoPictureInPictureAdapter(adapter: VimeoPictureInPictureAdapter?) {
        pictureInPictureAdapter = adapter
    }

    fun supportPictureInPicture(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val adapter = pictureInPictureAdapter ?: return
        if (supportPictureInPicture() && adapter.shouldEnterPictureInPictureMode()) {
            enterPictureInPictureMode(adapter.getPictureInPictureParams {})
        }
    }
}
