/*
 * Builds the settings screen from the R.xml.settings resource, loads each row's state from
 * VHXApplication.getPreferences() and branding flags, and wires handlers that write changes back.
 * onCreatePreferences sets everything up once. onResume then re-reads state that can change while
 * the screen is away: the profile, the name, the quality labels, the system notification
 * permission, the subscription rows and the PiP error flag. Notification permission is checked in
 * three places: the switch's change listener, onActivityResult after the system settings screen
 * closes, and updateEnableNotifications, which keeps the stored flag on only while the system also
 * allows notifications. Some actions go outside the fragment: sign-out goes through
 * settingsPreferencesActionCallback, and name updates through the callback returned by
 * updateNameCallback.
 */
package tv.vhx.settings

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import okhttp3.Response
import okhttp3.ResponseBody
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VimeoOttPlayerActivity
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.legacy.retrofit.LegacyCallback
import tv.vhx.api.legacy.retrofit.RetrofitError
import tv.vhx.api.models.video.Video
import tv.vhx.extension.debugLog
import tv.vhx.home.HomeActivity
import tv.vhx.permission.PermissionManager
import tv.vhx.sharedpreferences.SegmentPreferences
import tv.vhx.ui.subscription.ManageSubscriptionActivity
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.ui.WebViewActivity

class SettingsFragment : PreferenceFragmentCompat(), AuthenticationObserver {

    /**
     * The host sets this to handle actions the fragment does not perform itself. The sign-out row
     * only invokes it, so with no callback set, tapping sign out does nothing.
     */
    var settingsPreferencesActionCallback: ((SettingsPreferenceAction) -> Unit)? = null

    /**
     * Most rows are looked up by key and then cast or unwrapped with !!. A key or type in the XML
     * that does not match throws here.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings)

        updateDisplayName()

        val receiveNotifications = findPreference<Preference>("enable_notifications") as SwitchPreferenceCompat
        receiveNotifications.isChecked = VHXApplication.getPreferences().receiveNotifications
        // A change listener runs before the switch flips. Returning true lets it flip, and
        // returning false keeps it as it is. Because isChecked still holds the old value here, the
        // new state is its negation.
        receiveNotifications.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, _ ->
            val areNotificationsEnabled = NotificationManagerCompat.from(receiveNotifications.context).areNotificationsEnabled()
            if (areNotificationsEnabled) {
                VHXApplication.getPreferences().receiveNotifications = !receiveNotifications.isChecked
                return@OnPreferenceChangeListener true
            } else {
                // The dialog is only shown while the fragment is resumed. In both cases the switch
                // stays unchanged, because the listener returns false.
                if (isResumed) {
                    val dialogMessage = String.format(getString(R.string.settings_dialog_push_notifications_disabled_notice_text), Branded.name)
                    AlertDialog.Builder(receiveNotifications.context, R.style.ThemedDialog)
                        .setMessage(dialogMessage)
                        .setPositiveButton(
                            R.string.general_back_button,
                            DialogInterface.OnClickListener { _, _ -> })
                        .setNegativeButton(R.string.settings_dialog_push_notifications_disabled_settings_button, DialogInterface.OnClickListener { dialog, which ->
                            val intent = Intent()
                            // Chooses a settings screen by API level: the app notification
                            // settings action with EXTRA_APP_PACKAGE on 26 and up, the same action
                            // with package and uid extras on 21 to 25, and otherwise the app
                            // details page for this package.
                            when {
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                                    intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, receiveNotifications.context.packageName)
                                }
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                                    intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                                    intent.putExtra("app_package", receiveNotifications.context.packageName)
                                    intent.putExtra("app_uid", receiveNotifications.context.applicationInfo.uid)
                                }
                                else -> {
                                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                                    intent.data = Uri.parse("package:${receiveNotifications.context.packageName}")
                                }
                            }
                            // When the user returns, onActivityResult gets this request code and
                            // re-reads the system permission.
                            startActivityForResult(intent, REQUEST_NOTIFICATION_CODE)
                        })
                        .create()
                        .show()
                }
                // The switch stays off while the system blocks notifications, so it cannot show a
                // state that will not take effect.
                return@OnPreferenceChangeListener false
            }
        }

        val defaultTheme = findPreference<Preference>("default_theme") as SwitchPreferenceCompat

        // The switch always offers the theme that is not the default. Its title therefore names
        // dark when light is the default, and light otherwise.
        if (Branded.hasThemeToggle) {
            val isLightTheme = Branded.isLightThemeDefault
            defaultTheme.title = getString(R.string.settings_option_enable_theme_text, if (isLightTheme) getString(R.string.general_theme_dark_title_text) else getString(R.string.general_theme_light_title_text))
            // Checked means the non-default theme is on. For example, with light as the default
            // and useLightTheme false, the switch shows as checked.
            defaultTheme.isChecked =  if (isLightTheme) !VHXApplication.getPreferences().useLightTheme else VHXApplication.getPreferences().useLightTheme
            // A click listener runs after the switch has toggled, so isChecked is already the new
            // value. For example, with light as the default, turning the switch on gives enabled
            // true and stores useLightTheme false. The app then restarts so the theme applies.
            defaultTheme.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                val enabled = defaultTheme.isChecked
                VHXApplication.getPreferences().useLightTheme = if (isLightTheme) !enabled else enabled
                activity?.let { VHXApplication.restart(it) }
                true
            }

        } else {
            defaultTheme.isVisible = false
        }

        val hideContinueWatching = findPreference<Preference>("hide_continue_watching") as SwitchPreferenceCompat
        hideContinueWatching.isChecked = VHXApplication.getPreferences().hideContinueWatching
        hideContinueWatching.onPreferenceChangeListener = HideContinueWatchingListener

        val settingsCategory = findPreference<Preference>("app_settings") as CustomPreferenceCategory
        // The category is hidden when every child is hidden. For example, 2 children with both
        // hidden gives 2 < 2, which is false, so the category is hidden. Only visibility that was
        // set before this point is counted.
        var hiddenCount = 0
        for (index in 0 until settingsCategory.preferenceCount) {
            if (!settingsCategory.getPreference(index).isVisible) hiddenCount++
        }
        settingsCategory.isVisible = hiddenCount < settingsCategory.preferenceCount

        @Suppress("UNCHECKED_CAST")
        val downloadQuality = findPreference<Preference>("download_quality") as? CustomListPreference
        downloadQuality?.apply {
            val downloadQualities = Video.DownloadQuality.values()
            entries = downloadQualities.map { getString(it.entryName) }.toTypedArray()
            // Stored values are the enum strings (toString), so from() below can parse the selection back.
            // The shown value is the localized entry name.
            entryValues = downloadQualities.map { "$it" }.toTypedArray()
            // selected is an index into entryValues. The !! relies on each entry value having been
            // built from the same enum just above. The parsed quality is saved, and value shows
            // its localized name.
            itemSelectedListener = { selected ->
                val quality = Video.DownloadQuality.from(entryValues[selected].toString())!!
                VHXApplication.getPreferences().downloadQuality = quality
                value = getString(quality.entryName)
            }
            // Returns the stored quality in the same enum-string form as entryValues, so it can be
            // matched against them.
            getSelectedValue = { VHXApplication.getPreferences().downloadQuality.toString() }
        }

        val syncOverWifiOnly = findPreference<Preference>("sync_over_wifi_only")!!
        syncOverWifiOnly.onPreferenceChangeListener = SyncOverWifiOnlyListener

        val autoplay = findPreference<Preference>("autoplay") as SwitchPreferenceCompat
        autoplay.isChecked = VHXApplication.getPreferences().autoplay
        autoplay.onPreferenceChangeListener = AutoplayListener

        // Looping only counts when branding offers the loop toggle. While looping is on,
        // continuous playback is shown disabled and unchecked.
        val shouldLoopVideo = Branded.hasLoopVideosToggle && VHXApplication.getPreferences().loopVideos

        val continuousPlayback = findPreference<Preference>("continuous_playback") as SwitchPreferenceCompat
        continuousPlayback.isEnabled = !shouldLoopVideo
        continuousPlayback.isChecked = !shouldLoopVideo && VHXApplication.getPreferences().continuousPlayback
        continuousPlayback.onPreferenceChangeListener = ContinuousPlaybackListener

        val backgroundAudio = findPreference<Preference>("background_audio") as SwitchPreferenceCompat
        backgroundAudio.isChecked = VHXApplication.getPreferences().backgroundAudio
        backgroundAudio.onPreferenceChangeListener = BackgroundAudioListener

        val loopVideos = findPreference<Preference>("loop_videos") as SwitchPreferenceCompat
        loopVideos.isVisible = Branded.hasLoopVideosToggle
        loopVideos.isChecked = VHXApplication.getPreferences().loopVideos
        // Any change to looping turns continuous playback off, both the switch and the stored
        // flag. That switch stays disabled while looping is on. When looping is turned off it
        // becomes enabled again but stays unchecked. A player that is running is updated only when
        // the host is VimeoOttPlayerActivity.
        loopVideos.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
            val isLooping = !loopVideos.isChecked
            VHXApplication.getPreferences().loopVideos = isLooping
            val activity = activity
            if (activity is VimeoOttPlayerActivity) {
                activity.currentPlayer?.setShouldLoop(isLooping)
            }
            continuousPlayback.isChecked = false
            continuousPlayback.isEnabled = !isLooping
            VHXApplication.getPreferences().continuousPlayback = false
            return@OnPreferenceChangeListener true
        }

        @Suppress("UNCHECKED_CAST")
        val streamQuality = findPreference<Preference>("stream_quality") as? CustomListPreference
        streamQuality?.apply {
            val streamQualities = Video.StreamQuality.values()
            entries = streamQualities.map { getString(it.entryName) }.toTypedArray()
            entryValues = streamQualities.map { "$it" }.toTypedArray()
            itemSelectedListener = { selected ->
                val quality = Video.StreamQuality.from(entryValues[selected].toString())!!
                VHXApplication.getPreferences().streamQuality = quality
                value = getString(quality.entryName)
            }
            getSelectedValue = { VHXApplication.getPreferences().streamQuality.toString() }
        }

        val pipMode = findPreference<Preference>("pip_mode") as? SwitchPreferenceCompat
        if (pipMode != null) {
            // PiP needs API 26 or higher and the system feature. The row also stays hidden once
            // detectedPipError is set, and onResume checks this flag again.
            val supportsPip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && VHXApplication.context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
            pipMode.isVisible = supportsPip && !VHXApplication.getPreferences().detectedPipError
            pipMode.isChecked = VHXApplication.getPreferences().isPipModeAllowed
            // The switch has already toggled when this runs, so the stored value is its current
            // isChecked.
            pipMode.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                VHXApplication.getPreferences().isPipModeAllowed = pipMode.isChecked
                true
            }
        }

        // Subscription settings
        val manageSubscription = findPreference<Preference>("manage_subscriptions") as? CustomPreference
        (manageSubscription)?.apply {
            // Users with permission open ManageSubscriptionActivity. Others get the subscription
            // gate, but only when the host is HomeActivity; with any other host the tap only
            // returns true.
            onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                if (PermissionManager.hasPermission()) {
                    this@SettingsFragment.context?.let { it.startActivity(Intent(it, ManageSubscriptionActivity::class.java)) }
                } else {
                    (activity as? HomeActivity)?.launchSubscriptionGate()
                }
                true
            }
        }

        (findPreference<Preference>("force_tvod_expire") as? CustomPreference)?.apply {
            // Debug action: forces stored TVOD content to expire.
            onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                VHXApplication.getPreferences().forceTvodExpire()
                true
            }
        }

        (findPreference<Preference>("has_password") as SwitchPreferenceCompat)?.apply {
            // These QA switches start from the branding values. Each click stores the
            // already-toggled isChecked through a force* override.
            isChecked = Branded.hasPassword
            onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                VHXApplication.getPreferences().forceHasPassword(isChecked)
                true
            }
        }

        (findPreference<Preference>("sign_in_only") as SwitchPreferenceCompat)?.apply {
            isChecked = Branded.signInOnly
            onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                VHXApplication.getPreferences().forceIsSignInOnly(isChecked)
                true
            }
        }

        (findPreference<Preference>("made_for_kids") as SwitchPreferenceCompat)?.apply {
            // This one is inverted: checked means analytics tools are off, so the override
            // receives !isChecked.
            isChecked = !Branded.enableAnalyticsTools
            onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                VHXApplication.getPreferences().forceEnableAnalytics(!isChecked)
                true
            }
        }

        (findPreference<Preference>("contact_form_opt_out") as SwitchPreferenceCompat)?.apply {
            isChecked = Branded.contactFormOptOut
            onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                VHXApplication.getPreferences().forceContactFormOptOut(isChecked)
                true
            }
        }

        (findPreference<Preference>("invalidate_tokens") as? CustomPreference)?.apply {
            onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                VHXApplication.getPreferences().invalidateTokens()
                true
            }
        }

        @Suppress("UNCHECKED_CAST")
        val failSubscription = findPreference<Preference>("fail_subscription") as? CustomListPreference
        failSubscription?.apply {
            // The two string arrays are paired by index, so entries and entryValues must have the
            // same length and order.
            entries = context.resources.getStringArray(R.array.fail_subscription_errors)
            entryValues = context.resources.getStringArray(R.array.fail_subscription_values)
            // Saves the raw value string at the chosen index, unlike the quality lists, which go
            // through an enum.
            itemSelectedListener = { selected ->
                value = entryValues[selected].toString()
                VHXApplication.getPreferences().failSubscription = value
            }
            getSelectedValue = { VHXApplication.getPreferences().failSubscription }
        }

        (findPreference<Preference>("hide_subscription_welcome_gate") as SwitchPreferenceCompat)?.apply {
            isChecked = Branded.hideWelcomeGate
            // The switch has already flipped when this runs. OK stores the new value, signs out,
            // and restarts the app. Cancelling the dialog, or pressing its Cancel button, flips
            // the switch back to match the setting, which has not changed.
            onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                AlertDialog.Builder(context, R.style.ThemedDialog)
                    .setMessage(R.string.qa_settings_hide_gate_dialog_message_text)
                    .setPositiveButton(R.string.general_ok_button, DialogInterface.OnClickListener { dialog, which ->
                        VHXApplication.getPreferences().forceHideWelcomeGate(isChecked)
                        VHXApplication.signOut()
                        dialog.dismiss()

                        activity?.let { VHXApplication.restart(it) }
                    })
                    .setNegativeButton(R.string.general_cancel_button, null)
                    .setOnCancelListener { isChecked = !isChecked } // reverts the selection on dialog cancel
                    .setNegativeButton(R.string.general_cancel_button, DialogInterface.OnClickListener { dialog, which ->
                        isChecked = !isChecked
                    })
                    .show()
                true
            }
        }

// QA SETTINGS
        (findPreference<Preference>("qa_settings") as CustomPreferenceCategory).apply {
            // The whole QA category is shown only when the app talks to the QA server.
            isVisible = VHXApplication.isUsingQaServer
        }

        // SUPPORT
        val contactSupport = findPreference<Preference>("contact_support")!!
        contactSupport.onPreferenceClickListener = contactSupportClicked

        val rateApp = findPreference<Preference>("rate_app")!!
        rateApp.onPreferenceClickListener = rateAppClicked

        // ABOUT
        val aboutCategory = findPreference<Preference>("app_about") as CustomPreferenceCategory
        aboutCategory.apply {
            // The category shows the app version as its info. The powered_by row is removed when
            // branding hides that label.
            info = VHXApplication.version
            if (!Branded.showPoweredLabel) {
                removePreference(findPreference<Preference>("powered_by")!!)
            }
        }

        val privacyPolicy = findPreference<Preference>("privacy_policy")!!
        // Opens the URL in WebViewActivity. Nothing happens if the fragment has no context.
        privacyPolicy.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            context?.let {
                WebViewActivity.launchFor(it, Branded.privacyPolicyUrl)
            }
            true
        }

        val termsOfService = findPreference<Preference>("terms_of_service")!!
        termsOfService.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            context?.let {
                WebViewActivity.launchFor(it, Branded.termsOfServiceUrl)
            }
            true
        }

        val logout = findPreference<Preference>("sign_out")!!
        logout.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // The fragment does not sign out itself; the host's callback decides what happens.
            settingsPreferencesActionCallback?.invoke(SettingsPreferenceAction.SIGN_OUT)
            true
        }
    }

    // The rows lie on the fixed dark background below, in every theme: their text takes the dark theme's colours.
    override fun onCreateRecyclerView(inflater: LayoutInflater, parent: ViewGroup, savedInstanceState: Bundle?): RecyclerView =
        super.onCreateRecyclerView(inflater.cloneInContext(ContextThemeWrapper(inflater.context, R.style.SettingsListTheme)), parent, savedInstanceState)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set background color for the list to our preference from within the compat theme
        view.setBackgroundResource(R.color.settings_background_color)

        // Needs listView, which exists only once the view has been created.
        updateBottomPadding()
    }

    override fun onResume() {
        // Refreshes state that may have changed while the screen was away, for example
        // notification permission changed in system settings or a login that happened elsewhere.
        super.onResume()

        (findPreference<Preference>("profile_header") as? ProfileHeaderPreference)?.apply {
            refreshUserInfo()
        }

        updateDisplayName()
        updateQualities()
        updateEnableNotifications()
        // Reuses the observer method to rebuild the subscription rows for the current login state.
        onAuthenticateStateChanged(VHXApplication.getPreferences().isLoggedIn())

        if (VHXApplication.getPreferences().detectedPipError) {
            (findPreference<Preference>("pip_mode") as? SwitchPreferenceCompat)?.isVisible = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // If the user allowed notifications in system settings while the stored flag was off, the
        // flag is turned on. For example, a flag of false with the system now allowing gives true,
        // and the switch then shows checked.
        if (requestCode == REQUEST_NOTIFICATION_CODE) {
            context?.let { context ->
                val areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
                if (!VHXApplication.getPreferences().receiveNotifications && areNotificationsEnabled) {
                    VHXApplication.getPreferences().receiveNotifications = true
                }
            }

            updateEnableNotifications()
        }
    }

    // Note: Overridden to display the CustomListPreference dialog.
    override fun onDisplayPreferenceDialog(preference: Preference) {
        // A CustomListPreference opens its own dialog, with this fragment as the target. Every
        // other dialog preference uses the library default.
        if (preference is CustomListPreference) {
            val dialog = CustomListPreference.Dialog.newInstance(preference)
            @Suppress("DEPRECATION")
            dialog.setTargetFragment(this, 0)
            fragmentManager?.let { dialog.show(it) }
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }

    /**
     * Shows the stored stream and download qualities by their localized names. It runs from
     * onResume, so values changed elsewhere appear.
     */
    internal fun updateQualities() {
        (findPreference<Preference>("stream_quality") as? CustomListPreference)
            ?.setValue((getString(VHXApplication.getPreferences().streamQuality.entryName)))
        (findPreference<Preference>("download_quality") as? CustomListPreference)
            ?.setValue((getString(VHXApplication.getPreferences().downloadQuality.entryName)))
    }

    /**
     * A non-blank stored name becomes the title with flag false. A null or blank name shows the
     * placeholder with flag true. The click listener is attached each time.
     */
    private fun updateDisplayName() {
        val displayName = VHXApplication.getPreferences().userName
        val displayNamePref = findPreference<Preference>("display_name") as? CustomPreference
        displayNamePref?.let {
            if (displayName != null && displayName.isNotBlank()) {
                it.setTitle(displayName, false)
            } else {
                it.setTitle(getString(R.string.general_name_placeholder_text), true)
            }
            it.onPreferenceClickListener = displayNameClicked
        }
    }

    private fun updateEnableNotifications() {
        context?.let { context ->
            val notificationsManager = NotificationManagerCompat.from(context)
            // The stored flag stays on only if the system also allows notifications. For example,
            // a flag of true with the system blocking gives a stored false and an unchecked
            // switch. This method never turns the flag on.
            val areNotificationsEnabled = VHXApplication.getPreferences().receiveNotifications && notificationsManager.areNotificationsEnabled()
            VHXApplication.getPreferences().receiveNotifications = areNotificationsEnabled
            findPreference<Preference>("enable_notifications")?.let {
                (it as? SwitchPreferenceCompat)?.isChecked = areNotificationsEnabled
            }
        }
    }

    /**
     * Builds the callback for a name update request. The callback keeps name so it can be stored
     * once the server accepts it.
     */
    internal fun updateNameCallback(name: String): LegacyCallback<ResponseBody> {
        return object : LegacyCallback<ResponseBody>() {
            override fun success(responseBody: ResponseBody?, response: Response) {
                // Only a 204 response updates anything. Any other success code is ignored.
                if (response.code() == 204) { // HttpStatusCodes.NO_CONTENT
                    VHXApplication.getPreferences().userName = name

                    findPreference<Preference>("display_name")?.let { preference ->
                        if (preference is CustomPreference) {
                            preference.setTitle(name, name.isEmpty())
                            // noName is read back from the title after it is set. An empty name
                            // puts the placeholder in the summary, and otherwise the summary is
                            // cleared.
                            val noName = preference.title.isNullOrEmpty()
                            preference.setSummary(if (noName) getString(R.string.general_name_placeholder_text) else null, noName)
                        }
                    }
                    (findPreference<Preference>("profile_header") as? ProfileHeaderPreference)?.apply {
                        refreshUserInfo()
                    }

                    // Clears the sent-identify flag and then calls AnalyticsClient.identify()
                    // again, after the name has changed.
                    val segmentPrefs = SegmentPreferences(VHXApplication.context)
                    segmentPrefs.hasSentSegmentIdentify = false

                    AnalyticsClient.identify()
                }
            }

            override fun failure(error: RetrofitError) {
                debugLog("UpdateNameCallback() ERROR: ${error.getMessage()}")
                // A 400 response means the name was rejected. Any other failure, including one
                // with no response, shows the connection error.
                if (error.response?.code() == 400) {
                    ToastHelper.showToast(context, R.string.settings_dialog_invalid_name_error)
                } else {
                    ToastHelper.showToast(context, R.string.general_errors_connection_issue_message_error)
                }
            }
        }
    }

    /**
     * The bottom padding equals the tab bar height of a HomeActivity host, or the action bar
     * height for any other host, so the last rows can scroll clear of it.
     */
    fun updateBottomPadding() {
        val tabBarHeight = (activity as? HomeActivity)?.tabBarHeight ?: Device.getActionBarHeight()
        listView.setPadding(listView.paddingLeft, listView.paddingTop, listView.paddingRight, tabBarHeight)
    }

    /**
     * Also called from onResume. With permission, the row reads manage subscription; without it,
     * it reads renew and names the brand. The row is hidden on AVOD, and the renew form is also
     * hidden when branding is sign-in only.
     */
    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        (findPreference<Preference>("manage_subscriptions") as? CustomPreference)?.apply {
            if (PermissionManager.hasPermission()) {
                title = VHXApplication.res.getString(R.string.settings_option_manage_subscription_text)
                isVisible = !Branded.isAvod()
            } else {
                title = VHXApplication.res.getString(R.string.settings_option_renew_subscription_text, Branded.name)
                isVisible = !Branded.isAvod() && !Branded.signInOnly
            }
        }

        (findPreference<Preference>("subscription_settings") as CustomPreferenceCategory).let {
            // The same rule as the app settings category: the subscription category is hidden when
            // none of its children is visible.
            var hiddenCount = 0
            for (index in 0 until it.preferenceCount) {
                if (!it.getPreference(index).isVisible) hiddenCount++
            }
            it.isVisible = hiddenCount < it.preferenceCount
        }
    }

    enum class SettingsPreferenceAction {
        SIGN_OUT
    }

    /**
     * Tapping the display name only blocks repeat taps for a second. Returning true marks the
     * click as handled.
     */
    private val displayNameClicked = Preference.OnPreferenceClickListener { preference ->
        disableMultipleClicks(preference)
        true
    }
    /**
     * Returns false, so the library's default click handling still runs after the support screen
     * or email opens.
     */
    private val contactSupportClicked = Preference.OnPreferenceClickListener {
        disableMultipleClicks(it)
        context?.let {
            VHXApplication.openZendeskActivityOrEmail(it)
        }
        false
    }

    private val rateAppClicked = Preference.OnPreferenceClickListener { preference ->
        disableMultipleClicks(preference)
        // Opens the store's details page for this app's own package name.
        val context = preference.context
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        true
    }

    companion object {
        /**
         * Used to recognise the return from the notification settings screen in onActivityResult.
         */
        private const val REQUEST_NOTIFICATION_CODE = 1101

        // Disables the preference and enables it again after a second, so repeated taps are ignored
        fun disableMultipleClicks(preference: Preference?): Boolean? {
            // Returns the result of postDelayed, or null when preference is null. Re-enabling runs
            // on VHXApplication.uiHandler after 1000 ms.
            return preference?.let {
                it.isEnabled = false
                VHXApplication.uiHandler.postDelayed(Runnable { it.isEnabled = true }, 1000)
            }
        }
    }
}
