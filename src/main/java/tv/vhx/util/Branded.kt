package tv.vhx.util

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.Nullable
import tv.vhx.Preferences
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VHXApplication.Companion.context
import tv.vhx.VHXApplication.Companion.getBoolean
import tv.vhx.VHXApplication.Companion.getColor
import tv.vhx.VHXApplication.Companion.getInt
import tv.vhx.VHXApplication.Companion.getString
import tv.vhx.VHXApplication.Companion.preferences
import tv.vhx.VHXApplication.Companion.wasInstalledFromAmazon
import tv.vhx.api.Obfuscator
import tv.vhx.extension.isEmail

object Branded {
    /**
     * The site SVOD Id
     */
    val id: Long
        get() = getInt(R.integer.svod_id).toLong()

    /**
     * The site id
     */
    val siteId: String
        get() = getString(R.string.site_id)

    /**
     * The site SVOD channel name
     */
    val name: String
        get() = getString(R.string.svod_title)

    /**
     * The site title, falling back to the channel name when empty
     */
    val siteTitle: String
        get() {
            val siteTitle = getString(R.string.site_title)
            return if (siteTitle.isEmpty()) {
                name
            } else {
                siteTitle
            }
        }

    /**
     * APK icon name
     */
    val iconName: String
        get() = getString(R.string.app_name)

    /**
     * Android app package
     */
    val appPackage: String
        get() = getString(R.string.app_package)

    /**
     * Site that is AVOD (ad supported)?
     */
    @get:JvmName("avod")
    val isAvod: Boolean
        get() = Preferences.with(context).getIsAvod(getBoolean(R.bool.is_avod))

    fun isAvod(): Boolean = isAvod

    /**
     * Site has password?
     */
    val hasPassword: Boolean
        get() = Preferences.with(context).getHasPassword(getBoolean(R.bool.has_password))

    /**
     * Optional facebook app id
     */
    val facebookAppId: String?
        get() {
            val appId = getString(R.string.facebook_app_id)
            // An empty resource means no Facebook app id is configured.
            return if (appId.isNotEmpty()) { appId } else null
        }

    /**
     * Disable ChromeCast?
     */
    val disableChromeCast: Boolean
        get() = getBoolean(R.bool.disable_chromecast)

    /**
     * Hide welcome gate?
     */
    val hideWelcomeGate: Boolean
        get() = preferences.getHideWelcomeGate(getBoolean(R.bool.hide_welcome_gate))

    /**
     * SVOD website
     */
    val website: String
        get() = getString(R.string.svod_custom_domain)

    /**
     * Action bar color based on theme
     */
    val actionBarColor: Int
        @ColorInt
        get() = if (preferences.useLightTheme && Device.getType() != Device.Type.TV) {
            getColor(R.color.action_bar_color_light)
        } else {
            getColor(R.color.action_bar_color_dark)
        }

    /**
     * Status bar color based on theme
     */
    val statusBarColor: Int
        @ColorInt
        get() = if (preferences.useLightTheme && Device.getType() != Device.Type.TV) {
            getColor(R.color.status_bar_color_dark)
        } else {
            getColor(R.color.status_bar_color_light)
        }

    /**
     * In-app subscription button color
     */
    val iasButtonColor: Int
        @ColorInt
        get() = getColor(R.color.ias_button_color)

    /**
     * App scheme
     */
    val scheme: String
        get() = getString(R.string.scheme)

    /**
     * Monthly subscription id
     */
    val monthlySubscriptionId: String
        get() = if (isAvod) "" else getString(R.string.monthly_id)

    /**
     * Yearly subscription id
     */
    val yearlySubscriptionId: String
        get() = if (isAvod) "" else getString(R.string.yearly_id)

    /**
     * Amazon (parent) subscription id
     */
    val amazonParentSubscriptionId: String?
        get() = if (!isAvod && wasInstalledFromAmazon) {
            getString(R.string.amazon_parent_subscription_id)
        } else {
            null
        }

    /**
     * Autoplay videos by default?
     */
    val defaultAutoPlayVideos: Boolean
        get() = getBoolean(R.bool.autoplay_videos)

    /**
     * Allow background audio playback option by default?
     */
    val defaultBackgroundAudio: Boolean
        get() = getBoolean(R.bool.background_audio)

    /**
     * Site has playback loop toggle in preferences
     */
    val hasLoopVideosToggle: Boolean
        get() = getBoolean(R.bool.show_playback_loop_toggle)

    /**
     * Site has theme toggle
     */
    val hasThemeToggle: Boolean
        get() = getBoolean(R.bool.allow_users_to_toggle_themes)

    /**
     * Site uses light or dark theme by default
     */
    val isLightThemeDefault: Boolean
        get() = getBoolean(R.bool.use_light_theme_by_default)

    /**
     * Site enables analytics tools by default
     */
    val enableAnalyticsTools: Boolean
        get() = preferences.getEnableAnalytics(!getBoolean(R.bool.app_for_kids))

    /**
     * PiP enabled by default
     */
    val pipEnabledByDefault: Boolean
        get() = getBoolean(R.bool.pip_enabled_by_default)

    /**
     * App is sign-in only and does not allow subscribers to purchase from app
     */
    val signInOnly: Boolean
        get() = preferences.getIsSignInOnly(getBoolean(R.bool.signin_only))

    /**
     * App is sign-in only and does allow subscribers to restore their purchases
     */
    private val allowRestoringPurchases: Boolean
        get() = getBoolean(R.bool.allow_restoring_purchases_on_sign_in_only_builds)

    /**
     * Branch SDK key
     */
    val branchKey: String?
        get() {
            val key = getString(R.string.branch_key)
            // Blank values, including whitespace only, become null, so a missing key is not passed
            // on.
            return key.ifBlank { null }
        }

    /**
     * Segment SDK key
     */
    val segmentKey: String?
        get() {
            val key = getString(R.string.segment_key)
            return key.ifBlank { null }
        }

    /**
     * SVOD monthly free trial length, overriding the resource value when set
     */
    private var svodMonthlyFreeTrialLength = -1

    /**
     * Passing a negative number clears the override and brings back the resource length.
     */
    fun setSvodMonthlyFreeTrialLength(days: Int) {
        svodMonthlyFreeTrialLength = days
    }

    /**
     * A stored value of -1 means no override, so the resource length is used; an override of 0
     * means no trial. AVOD sites always report 0, whatever was set.
     */
    fun getSvodMonthlyFreeTrialLength(): Int {
        return if (!isAvod) {
            (if (svodMonthlyFreeTrialLength >= 0) {
                svodMonthlyFreeTrialLength
            } else {
                getInt(R.integer.svod_monthly_free_trial_length)
            })
        } else 0
    }

    /**
     * SVOD yearly free trial length, overriding the resource value when set
     */
    private var svodYearlyFreeTrialLength = -1

    fun setSvodYearlyFreeTrialLength(days: Int) {
        svodYearlyFreeTrialLength = days
    }

    fun getSvodYearlyFreeTrialLength(): Int {
        return if (!isAvod) {
            (if (svodYearlyFreeTrialLength >= 0) {
                svodYearlyFreeTrialLength
            } else {
                getInt(R.integer.svod_yearly_free_trial_length)
            })
        } else 0
    }

    /**
     * App has free trial
     */
    val hasFreeTrial: Boolean
        get() = getSvodMonthlyFreeTrialLength() > 0 || getSvodYearlyFreeTrialLength() > 0

    /**
     * SVOD app has continuous playback enabled by default
     */
    val svodContinuousPlaybackEnabled: Boolean
        get() = getBoolean(R.bool.svod_continuous_playback_enabled)

    /**
     * Continue watching color
     */
    val continueWatchingColor: Int
        @ColorInt get() = getColor(R.color.continue_watching_color)

    /**
     * Activate site url
     */
    val activateUrl: String
        get() = VHXApplication.res.getString(R.string.activate_url, website)

    /**
     * Privacy url
     */
    val privacyPolicyUrl: String
        get() = when (Device.getType()) {
            Device.Type.TV -> {
                VHXApplication.res.getString(R.string.tv_privacy_url, website)
            }
            else -> {
                VHXApplication.res.getString(R.string.privacy_url, website)
            }
        }

    /**
     * Terms of service url
     */
    val termsOfServiceUrl: String
        get() = when (Device.getType()) {
            Device.Type.TV -> {
                VHXApplication.res.getString(R.string.tv_v5_tos_url, website)
            }
            else -> {
                VHXApplication.res.getString(R.string.tos_url, website)
            }
        }

    /**
     * Help url
     */
    val helpUrl: String
        get() {
            val helpUrl = VHXApplication.res.getString(R.string.support_url)
            // A blank support_url falls back to the site's own help page, for example
            // "<website>/help".
            return if (helpUrl.isBlank()) {
                "$website/help"
            } else {
                helpUrl
            }
        }

    /**
     * Site subdomain
     */
    val subDomain: String
        get() {
            val website = getString(R.string.svod_link)
            val regex = "https?://(.*).ott-site.example"
            return website.toLowerCase().replace(regex.toRegex(), "$1")
        }

    /**
     * Site client id
     */
    val clientId by lazy {
        // Lazy, so the device type is checked only on first access and the id is then kept for the
        // process.
        when {
            Device.isFireTv -> getString(R.string.ftv_client_id)
            Device.getType() == Device.Type.TV -> getString(R.string.atv_client_id)
            else -> getString(R.string.client_id)
        }
    }


    /**
     * Site client secret
     */
    val clientSecret by lazy {
        // Fire TV is tested before the generic TV check, so a Fire TV device that also reports
        // Device.Type.TV still gets the ftv secret. The resource holds the secret in encrypted
        // form; it is decrypted once and kept for the life of the process.
        when {
            Device.isFireTv -> getString(R.string.ftv_client_secret)
            Device.getType() == Device.Type.TV -> getString(R.string.atv_client_secret)
            else -> getString(R.string.client_secret)
        }.let { secret -> String(Obfuscator.decrypt(secret)) }
    }

    /**
     * Used for analytics tools
     */
    val defaultSegmentHeartbeatFrequency: Int by lazy {
        getInt(R.integer.segment_heartbeat_frequency)
    }

    val defaultSegmentSendUserId: Boolean by lazy {
        getBoolean(R.bool.segment_send_userid)
    }

    /**
     * Forgot password url template, with a placeholder for the email
     */
    private val forgotPasswordUrl: String by lazy {
        "$website/forgot_password?app_redirect=1&email=%s"
    }

    /**
     * Forgot password url for the given email
     */
    fun forgotPasswordUrlForEmail(email: String): String {
        // The email is inserted as-is in place of the single %s.
        return String.format(forgotPasswordUrl, email)
    }

    /**
     * Has restore button?
     */
    val hasRestoreButton by lazy {
        // Lazy, so isAvod, signInOnly and the stored sign-in-only preference are read once; later
        // preference changes do not show or hide the button until the process restarts.
        !isAvod && (!signInOnly || allowRestoringPurchases)
    }

    /**
     * SVOD platform id
     */
    val platformId by lazy {
        // Same order as clientId: Fire TV first, then other TV devices, then phones and tablets.
        // The value is fixed at first read.
        when {
            Device.isFireTv -> getInt(R.integer.ftv_platform_id)
            Device.getType() == Device.Type.TV -> getInt(R.integer.atv_platform_id)
            else -> getInt(R.integer.platform_id)
        }
    }

    /**
     * Show powered-by label?
     */
    val showPoweredLabel: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.show_powered_label)

    /**
     * Site shows its own colour in the list placeholders
     */
    fun hasStandardColor(): Boolean = getBoolean(R.bool.has_standard_color)

    /**
     * Sidebar color
     */
    val sidebarColor: Int
        @ColorInt get() = getColor(R.color.sidebar_color)

    /**
     * Subscription ids offered by the app
     */
    val subscriptionIds: Set<String> by lazy {
        // Lazy and a set, so on an AVOD site both ids are "" and the set holds that one empty
        // string.
        setOf(monthlySubscriptionId, yearlySubscriptionId)
    }

    /**
     * Allow users to state whether they wish to receive promotional messages in the settings page
     */
    val contactFormOptOut: Boolean
        get() = preferences.getContactFormOptOut(getBoolean(R.bool.contact_form_opt_out))

    /**
     * Site support email
     */
    val supportEmail by lazy {
        val supportEmail = getString(R.string.support_email)
        if (!supportEmail.isEmail()) {
            "ottsupport+$subDomain@support.example"
        } else {
            supportEmail
        }
    }

    /**
     * TV IAS gate text color - light text in dark bg, dark text in light bg
     */
    @get:ColorInt
    val tvIasGateTextColor by lazy {
        // Any value other than "black", including an empty one, gives white text.
        when (getString(R.string.tv_gate_text_color)) {
            "black" -> Color.BLACK
            else -> Color.WHITE
        }
    }

    @get:Nullable
    val tvSidebarTextColor by lazy {
        // Unlike the gate colour, an unknown or empty value gives null, so the caller keeps its
        // own colour.
        when (getString(R.string.sidebar_text_color)) {
            "white" -> Color.WHITE
            "black" -> Color.BLACK
            else -> null
        }
    }

    val isUsingVhxReceiver by lazy {
        // True only when the configured receiver id is the same as the stock receiver id.
        getString(R.string.chromecast_receiver_id) == getString(R.string.chromecast_vhx_receiver_id)
    }
}
