/*
 * Shows the TV settings screen as a leanback grid of Action cards and turns a click on each card
 * into a dialog or a navigation on the hosting TvHomeActivity. onCreate fills the grid with the
 * fixed actions. Each onResume re-observes the activity's authentication LiveData, and each
 * emission adds or removes the subscription actions to fit the login and permission state, then
 * rebinds every card. The sign-out dialog reports back through onActivityResult with
 * SIGN_OUT_REQUEST_CODE. A result of 1 signs the user out and restarts the app.
 */
package tv.vhx.tv.home.settings

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import androidx.lifecycle.Observer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.Product
import tv.vhx.extension.removeHttp
import tv.vhx.permission.PermissionManager
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.settings.preferences.TvSettingsPreferenceFragment
import tv.vhx.tv.subscription.TvSubscriptionFragment
import tv.vhx.util.Branded

class TvSettingsGridFragment : VerticalGridSupportFragment(),
    OnItemViewClickedListener {

  /**
   * Null when the host is not a TvHomeActivity or the fragment is detached, and then every
   * navigation below is skipped.
   */
  private val homeActivity: TvHomeActivity?
    get() = activity as? TvHomeActivity

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Subscription actions are appended later by setupSubscriptionAction, so they always follow
    // these cards.
    adapter = Adapter<Action>(TvSettingsCardPresenter()).apply {
      add(Action.Authentication)
      add(Action.PlaybackSettings)
      add(Action.Info)
      add(Action.Support)
      if (VHXApplication.isUsingQaServer)
        add(Action.QaSettings)
    }

    // One column more than the starting card count, for example 4 cards giving 5 columns, or 6
    // columns with QA. showManage and showRenew cannot both be true for one hasPermission result,
    // so at most one subscription card is added and it fits the same row.
    gridPresenter = VerticalGridPresenter(4, false).apply {
      setNumberOfColumns(adapter.size() + 1)
    }

    onItemViewClickedListener = this

  }

  override fun onResume() {
    super.onResume()
    // onResume runs on every return to this screen, so old observers are dropped first. Otherwise
    // each resume would stack another observer.
    homeActivity?.authenticationLiveData?.removeObservers(viewLifecycleOwner)
    homeActivity?.authenticationLiveData?.observe(viewLifecycleOwner, Observer { isAuthenticated ->
      adapter?.let { adapter ->
        setupSubscriptionAction()
        // Rebinds every card, since the list may have just gained or lost an item.
        adapter.notifyItemRangeChanged(0, adapter.size())
      }
    })
  }

  /**
   * Each action is a singleton object, and the private constructor keeps subclasses to the nested
   * objects. A string-resource title is resolved once, when that object is first initialized.
   */
  abstract class Action private constructor(val title: String, @DrawableRes val drawableRes: Int) {

    private constructor(@StringRes titleRes: Int, @DrawableRes drawableRes: Int) : this(VHXApplication.getString(titleRes), drawableRes)

    companion object {

      // Devices on API 24 (N) and up get vector icons, and older ones get the PNG copies.
      private fun supportVectors(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

      private val playbackSettingsTitleRes: Int = R.string.settings_section_playback_title_text

      // Sign-in-only brands get a different label on the authentication card.
      private val authenticationTitleRes: Int = if (Branded.signInOnly)
          R.string.settings_option_authenticate_title_tv_text_sign_in_only
        else
          R.string.settings_option_authenticate_title_tv_text

      // Formatted with the brand name. It is first read when RenewSubscription is initialized.
      private val renewSubscriptionTitle: String by lazy {
        VHXApplication.res.getString(R.string.settings_option_renew_subscription_text, Branded.name)
      }

    }

    object Authentication : Action(authenticationTitleRes, if (supportVectors()) R.drawable.ic_settings_profile else R.drawable.ic_settings_profile_png)
    object PlaybackSettings : Action(R.string.settings_section_playback_title_text, if (supportVectors()) R.drawable.ic_playback_settings else R.drawable.ic_playback_settings_png)
    object Info : Action(R.string.settings_option_legal_info_tv_text, if (supportVectors()) R.drawable.ic_settings_legal_info else R.drawable.ic_settings_legal_info_png)
    object Support : Action(R.string.settings_option_support_title_tv_text, if (supportVectors()) R.drawable.ic_settings_support else R.drawable.ic_settings_support_png)
    object ManageSubscription : Action(R.string.settings_option_manage_subscription_text, if (supportVectors()) R.drawable.ic_settings_calendar else R.drawable.ic_settings_calendar_png)
    object RenewSubscription : Action(renewSubscriptionTitle, if (supportVectors()) R.drawable.ic_settings_calendar else R.drawable.ic_settings_calendar_png)
    object QaSettings : Action(R.string.qa_settings, R.drawable.ic_settings)

  }

  /**
   * AVOD brands never show subscription cards. Logged in with permission gives Manage. Logged in
   * without permission gives Renew, unless the brand is sign-in-only. Logged out gives neither.
   */
  private fun setupSubscriptionAction() {
    if (Branded.isAvod)
      return

    (adapter as? Adapter<Action>)?.let { adapter ->
      val showManage = VHXApplication.preferences.isLoggedIn && PermissionManager.hasPermission()
      val showRenew = VHXApplication.preferences.isLoggedIn && !Branded.signInOnly && !PermissionManager.hasPermission()
      if (!showManage) {
        adapter.remove(Action.ManageSubscription)
      } else {
        // The indexOf check keeps repeated LiveData emissions from adding the same card twice.
        if (adapter.indexOf(Action.ManageSubscription) < 0)
          adapter.add(Action.ManageSubscription)
      }
      if (!showRenew) {
        adapter.remove(Action.RenewSubscription)
      } else {
        if (adapter.indexOf(Action.RenewSubscription) < 0)
          adapter.add(Action.RenewSubscription)
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Results for other request codes, and result codes other than 1, are ignored.
    if (requestCode == SIGN_OUT_REQUEST_CODE) {
      when (resultCode) {
        1 -> {
          VHXApplication.signOut()
          // With an activity present the app restarts after sign-out. Without one, the cards are
          // only rebound.
          activity?.let { activity ->
            VHXApplication.restart(activity)
          } ?: run {
            adapter.notifyItemRangeChanged(0, adapter.size())
          }
        }
      }
    }
  }

  override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
    // The adapter holds only Action objects, so this cast holds for every click from this grid.
    val action = item as Action
    when (action) {
      // Logged-in users get the sign-out dialog, which reports back to this fragment. Logged-out
      // users go to the subscription screen.
      Action.Authentication -> if (VHXApplication.preferences.isLoggedIn) {
        fragmentManager?.let { fragmentManager ->
          TvFullScreenDialog.newInstanceForSignOut(this).show(fragmentManager)
        }
      } else {
        homeActivity?.let { homeActivity ->
          val mode = if (Branded.signInOnly && !Branded.hasRestoreButton) {
            AnalyticsClient.sendEvent(PlatformEventType.SIGN_IN, Screen.SETTINGS)
            TvSubscriptionFragment.LaunchMode.SIGN_IN
          } else TvSubscriptionFragment.LaunchMode.START
          homeActivity.navigateToFragment(TvSubscriptionFragment.newInstance(mode))
        }
      }
      Action.PlaybackSettings -> homeActivity?.let { it.navigateToFragment(TvSettingsPreferenceFragment.newInstance(Preference.Category.PLAYBACK)) }
      // Shows the terms and privacy URLs on two lines, with removeHttp applied to the joined text.
      Action.Info -> fragmentManager?.let { fragmentManager ->
        TvFullScreenDialog.newInstance(getString(R.string.settings_terms_of_service_privacy_policy_dialog_title_tv_text), "${Branded.termsOfServiceUrl}\n${Branded.privacyPolicyUrl}".removeHttp(), Screen.LEGAL_POLICIES_LINKS)
            .show(fragmentManager)
      }
      Action.Support -> fragmentManager?.let { fragmentManager ->
        TvFullScreenDialog.newInstance(getString(R.string.settings_dialog_support_message_tv_text), Branded.helpUrl.removeHttp(), Screen.KNOWLEDGE_BASE)
            .show(fragmentManager)
      }
      Action.ManageSubscription -> {
        // Does nothing when there is no customer or no subscription for this brand. WEB and API
        // platforms get the web message. Any other platform value is put into the platforms
        // template through String.format.
        VHXApplication.preferences.customer?.getSubscriptionFor(Branded.id)?.let { subscription ->
          val platform = subscription.platform
          val msg = if (platform == Product.SubscriptionPlatform.WEB.platform || platform == Product.SubscriptionPlatform.API.platform)
            getString(R.string.settings_manage_subscription_web_message_text)
          else
            String.format(getString(R.string.settings_manage_subscription_platforms_message_text), platform)
          // Unlike the other dialogs, this one is shown on childFragmentManager.
          TvFullScreenDialog.newInstance("", msg, Screen.SETTINGS_MANAGE_SUBSCRIPTION).show(childFragmentManager)
        }
      }
      Action.RenewSubscription -> ((TvSubscriptionFragment.newInstance(TvSubscriptionFragment.LaunchMode.RENEW)))?.let { homeActivity?.navigateToFragment(it) }
      Action.QaSettings -> homeActivity?.navigateToFragment(TvQaSettingsFragment())
    }
  }

  companion object {
    /**
     * Matched in onActivityResult to recognise the sign-out dialog's result.
     */
    private const val SIGN_OUT_REQUEST_CODE = 100
  }

}
