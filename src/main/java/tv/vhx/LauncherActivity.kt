package tv.vhx

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.home.HomeActivity
import tv.vhx.lists.offline.OfflineVideoAvailabilityChecker
import tv.vhx.tablet.HomeTabletActivity
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.util.Device

class LauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // INSTALL is sent only when preferences report the first launch.
        if (VHXApplication.preferences.firstTimeLaunchingApp()) {
            AnalyticsClient.sendEvent(PlatformEventType.INSTALL)
        }

        // Open home activity depending on device type (phone / tablet / tv)
        val homeActivityClass = when(Device.type) {
            Device.Type.PHONE -> {
                // Only phones are locked to portrait; tablet and TV keep their default
                // orientation.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                HomeActivity::class.java
            }
            Device.Type.TABLET -> {
                HomeTabletActivity::class.java
            }
            Device.Type.TV -> {
                TvHomeActivity::class.java
            }
        }

        // Forward any incoming intent data and extras to new Home Activity
        val homeActivityIntent = Intent(this, homeActivityClass).apply {
            // Preserve any incoming deep links.
            intent.data?.let { data = it }

            // Preserve any incoming extras.
            intent.extras?.let { putExtras(it) }
        }
        // The home activity is started before the offline check, and the launcher finishes last.
        startActivity(homeActivityIntent)

        // Check the availability of offline videos
        OfflineVideoAvailabilityChecker.check()

        // Finishing here keeps the launcher off the back stack, so Back from the home screen does
        // not return to it.
        finish()
    }
}
