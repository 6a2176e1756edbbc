/*
 * Fills Sentry's Android options: the DSN is picked by device kind, while environment and debug
 * mode depend on whether the base URL is the production host.
 */
package tv.vhx.api.analytics

import io.sentry.android.core.SentryAndroidOptions
import io.sentry.core.Sentry

import tv.vhx.BuildConfig
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Device

/**
 * Applies any pertinent configuration to the sentry SDK
 */
internal class SentryOptionsConfiguration(private val baseUrl: String) :
    Sentry.OptionsConfiguration<SentryAndroidOptions> {
    override fun configure(options: SentryAndroidOptions) {
        options.apply {
            // Fire TV is checked before the TV type, so a Fire TV device gets the Fire TV DSN even
            // when it is also a TV.
            dsn = if (Device.isFireTv) {
                VHXApplication.getString(R.string.ott_fire_tv_dsn)
            } else {
                if (Device.type == Device.Type.TV) {
                    VHXApplication.getString(R.string.ott_android_tv_dsn)
                } else {
                    VHXApplication.getString(R.string.ott_android_dsn)
                }
            }

            // Other hosts become qa plus the first run of digits, so a URL containing qa3 gives
            // qa3; with no digits the regex does not match and the whole URL follows qa.
            environment = when (baseUrl) {
                "https://api.ott-platform.example" -> "production"
                else -> "qa${baseUrl.replaceFirst(".*?([0-9]+).*".toRegex(), "$1")}"
            }

            release = BuildConfig.VERSION_NAME
            // Only send debug messages for qa builds
            isDebug = baseUrl != "https://api.ott-platform.example"
            isAnrEnabled = false
            isEnableSessionTracking = true
        }
    }
}
