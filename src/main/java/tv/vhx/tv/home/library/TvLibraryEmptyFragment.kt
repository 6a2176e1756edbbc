/*
 * Shows the TV library's empty state: a title message above a vertical list of action buttons,
 * chosen by login state and brand flags. onViewCreated runs the signed-in or signed-out setup, and
 * each one sets the title and installs a ButtonsAdapter over a list of Action objects. Clicks go
 * to actionsListener. It sends analytics for sign-up and sign-in, then either switches to the
 * Explore tab or opens a TvSubscriptionFragment, checking purchases first for Restore. Each
 * Action's type is also the layout resource that the adapter inflates for it.
 */
package tv.vhx.tv.home.library

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.inflate
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.TvHomeFragment
import tv.vhx.tv.subscription.TvSubscriptionFragment
import tv.vhx.tv.subscription.TvSubscriptionFragment.LaunchMode
import tv.vhx.util.Branded
import tv.vhx.util.ui.theme.ThemeManager

class TvLibraryEmptyFragment : Fragment() {

    private val homeActivity: TvHomeActivity?
        get() = activity as? TvHomeActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tv_library_emtpy, container, false)
    }

    /**
     * The adapter is attached by the setup call before the layout manager is set below. Both are
     * in place by the time this method returns.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (VHXApplication.preferences.isLoggedIn()) {
            setupSignedInViews()
        } else {
            setupSignedOutViews()
        }
        view.findViewById<RecyclerView>(R.id.rv_buttons).apply {
            layoutManager = LinearLayoutManager(this@TvLibraryEmptyFragment.context)
        }
    }

    /**
     * The signed-out list depends on pending purchase data, which can change while this screen
     * exists. For example, SignUp can become FinishSubscription. The setup uses requireView, so
     * this must only be called while the fragment's view exists.
     */
    fun refresh() {
        // Only the signed-out state is refreshed
        if (VHXApplication.preferences.isLoggedIn()) return
        setupSignedOutViews()
    }

    /**
     * A signed-in user has a single Explore button that leads out of the empty library.
     */
    private fun setupSignedInViews() {
        requireView().findViewById<TextView>(R.id.empty_library_title).text = getString(R.string.library_my_list_empty_state_message_tv_text)
        requireView().findViewById<RecyclerView>(R.id.rv_buttons).apply {
            adapter = ButtonsAdapter(
                listOf(Action.Explore),
                actionsListener
            )
        }
    }

    private fun setupSignedOutViews() {
        requireView().findViewById<TextView>(R.id.empty_library_title).text = getString(R.string.library_empty_state_not_authenticated_message_tv_text)
        // Traced: if signInOnly is false, there is no pending purchase and hasRestoreButton is
        // true, the list is [SignUp, SignIn, Restore]. With pending data it is
        // [FinishSubscription, SignIn, Restore]. With signInOnly true and no restore button it is
        // just [SignIn]. Inserting at index 0 keeps sign-up or finish above sign-in.
        val actions = mutableListOf<Action>(Action.SignIn)
        if (!Branded.signInOnly) {
            if (VHXApplication.preferences.getPendingSubscriptionPurchaseData() != null) {
                actions.add(0, Action.FinishSubscription)
            } else {
                actions.add(0, Action.SignUp)
            }
        }
        if (Branded.hasRestoreButton) actions.add(Action.Restore)
        requireView().findViewById<RecyclerView>(R.id.rv_buttons).apply {
            adapter = ButtonsAdapter(
                actions,
                actionsListener
            )
        }
    }

    /**
     * Analytics are sent before navigation, and only SignUp and SignIn report events. If the
     * fragment is not attached to a TvHomeActivity, homeActivity is null and no navigation
     * happens.
     */
    val actionsListener: (Action) -> Unit = { action ->
        when (action) {
            is Action.SignUp -> {
                AnalyticsClient.sendEvent(PlatformEventType.SIGN_UP, Screen.LIBRARY)
            }
            is Action.SignIn -> {
                AnalyticsClient.sendEvent(PlatformEventType.SIGN_IN, Screen.LIBRARY)
            }
            else -> Unit
        }
        if (action.launchMode == null) {
            // Only Explore has no launch mode. It switches the home activity to the Explore tab rather than
            // opening a subscription screen.
            homeActivity?.navigateToTab(TvHomeFragment.EXPLORE_FRAGMENT_ID)
        } else {
            when (action.launchMode) {
                TvSubscriptionFragment.LaunchMode.RESTORE -> {
                    homeActivity?.let {
                        // Restore first waits for a single purchase query result. Only a Completed
                        // result is acted on, and any other result leaves the screen unchanged.
                        SubscriptionHandler.observePurchasesOnce(it) { requestResult ->
                            if (requestResult is SubscriptionHandler.RequestResult.Completed) {
                                if (requestResult.value.isEmpty()) {
                                    // Finding no purchases shows an untitled full-screen dialog.
                                    // Its message names Amazon or Google depending on where the
                                    // app was installed.
                                    val simpleDialog = TvFullScreenDialog.newInstance(
                                        title = "",
                                        message = VHXApplication.getString(
                                            if (VHXApplication.wasInstalledFromAmazon) {
                                                R.string.subscription_restore_failed_message_error_amazon
                                            } else {
                                                R.string.subscription_restore_failed_message_error_google
                                            }
                                        )
                                    ).setupConfirmButton(R.string.general_ok_button)
                                    // The dialog is shown through childFragmentManager, so it
                                    // belongs to this fragment rather than to the activity.
                                    simpleDialog.show(childFragmentManager)
                                } else {
                                    // At least one purchase was found, so the subscription screen
                                    // opens in RESTORE mode.
                                    it.navigateToFragment(TvSubscriptionFragment.newInstance(action.launchMode))
                                }
                            }
                        }
                    }
                }
                else -> {
                    homeActivity?.navigateToFragment(TvSubscriptionFragment.newInstance(action.launchMode))
                }
            }
        }
    }

    /**
     * stringResource is the button label. A null launchMode marks an action that does not open a
     * subscription screen. type is the layout the button is inflated from, and it defaults to the
     * colored style.
     */
    sealed class Action(
        private val stringResource: Int,
        val launchMode: TvSubscriptionFragment.LaunchMode?,
        val type: Int = TYPE_BUTTON_COLORED
    ) {
        fun getButtonText(context: Context): String = context.getString(stringResource)

        object SignIn : Action(R.string.subscription_sign_in_button, LaunchMode.SIGN_IN)
        object SignUp : Action(
            stringResource = signUpButtonTitle,
            launchMode = LaunchMode.SIGN_UP
        )

        object FinishSubscription : Action(R.string.subscription_resume_registration_button, LaunchMode.FINISH_SUBSCRIPTION)

        object Explore : Action(R.string.library_empty_state_explore_button, null)
        /**
         * Restore is the only action drawn with the flat button layout.
         */
        object Restore : Action(R.string.subscription_restore_button, LaunchMode.RESTORE, TYPE_BUTTON_FLAT)

        companion object {
            // These view types are layout resource IDs, so onCreateViewHolder can inflate the view
            // type directly.
            const val TYPE_BUTTON_COLORED = tv.vhx.R.layout.tv_empty_list_button_colored
            const val TYPE_BUTTON_FLAT = tv.vhx.R.layout.tv_empty_list_button_flat

            // SignUp reads this when its object is first initialized, so the label is fixed from
            // then on. AVOD takes precedence, then free trial; otherwise the plain subscribe label
            // is used.
            val signUpButtonTitle: Int
                get() = if (Branded.isAvod()) {
                    R.string.subscription_start_create_account_button_avod
                } else {
                    if (Branded.hasFreeTrial) {
                        R.string.subscription_create_account_button_free_trial
                    } else {
                        R.string.subscription_subscribe_button
                    }
                }
        }
    }

    private class ButtonsAdapter(
        private val actions: List<Action>,
        private val actionListener: (Action) -> Unit
    ) : RecyclerView.Adapter<ButtonsAdapter.ButtonViewHolder>() {

        class ButtonViewHolder(
            view: View
        ) : RecyclerView.ViewHolder(view) {

            fun bind(action: Action, actionListener: (Action) -> Unit) {
                // If the inflated layout has no view with id button, nothing is bound and the row
                // does nothing.
                itemView.findViewById<Button>(R.id.button)?.apply {
                    text = action.getButtonText(context)
                    // itemViewType is read when focus changes, so the style follows the layout
                    // this holder was created with. Colored buttons take a theme text color
                    // derived from ias_button_color when they gain focus. Flat buttons switch
                    // between white when focused and white_60 when not.
                    setOnFocusChangeListener { _, hasFocus ->
                        when (itemViewType) {
                            Action.TYPE_BUTTON_COLORED -> {
                                if (hasFocus) {
                                    setTextColor(ThemeManager.getButtonTextColor(VHXApplication.getColor(R.color.ias_button_color)))
                                }
                            }
                            Action.TYPE_BUTTON_FLAT -> {
                                if (hasFocus) {
                                    setTextColor(ContextCompat.getColor(context, R.color.white))
                                } else {
                                    setTextColor(ContextCompat.getColor(context, R.color.white_60))
                                }
                            }
                        }
                    }
                    setOnClickListener {
                        actionListener(action)
                    }
                }
            }
        }

        /**
         * viewType comes from getItemViewType and is one of the Action layout IDs.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ButtonViewHolder {
            val layoutId = viewType
            return ButtonViewHolder(parent.inflate(layoutId))
        }

        override fun getItemCount(): Int {
            return actions.size
        }

        override fun getItemViewType(position: Int): Int {
            return actions[position].type
        }

        override fun onBindViewHolder(holder: ButtonViewHolder, position: Int) {
            holder.bind(actions[position], actionListener)
        }
    }
}
