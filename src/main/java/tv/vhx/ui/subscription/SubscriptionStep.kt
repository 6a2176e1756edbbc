/*
 * Defines each step of the sign-in and subscription gate as a subclass that builds its own view. A
 * step moves on by handing a NavigationActionType to the single callback its host sets, and steps
 * chain by constructing the next step with the same manager. Sign-in, purchase and restore all end
 * in [checkSubscription], and those involving a store result go through [onPurchaseResult] first.
 * Steps that carry data override [serialize], and [SerializedStep] rebuilds them from the name and
 * fields kept.
 */
package tv.vhx.ui.subscription

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.JSONModel
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.subscription.SubscriptionAuthentication
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionClient
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.api.subscription.SubscriptionManager.PurchaseResult
import tv.vhx.api.subscription.SubscriptionManager.Result
import tv.vhx.api.subscription.SubscriptionManager.SubscriptionStatusResult
import tv.vhx.inapp.PaymentListener
import tv.vhx.inapp.Subscription
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.stepviews.FormStepView
import tv.vhx.ui.subscription.stepviews.MessageStepView
import tv.vhx.ui.subscription.stepviews.PlansStepView
import tv.vhx.ui.subscription.stepviews.StartStepView
import tv.vhx.ui.subscription.utils.InfoActionBox
import tv.vhx.ui.subscription.utils.formattedDescription
import tv.vhx.ui.subscription.utils.formattedTitle
import tv.vhx.util.Branded

/**
 * One screen of the sign-in and subscription gate. A step makes its [view] in the subscription manager's
 * activity, does its work through the manager and says where to go through the navigation callback. The
 * gate is passed (Next(Success)) only once the server says the customer's subscription is active.
 */
sealed class SubscriptionStep<out T : AbstractStepView>(protected val subscriptionManager: SubscriptionManager) {

    /**
     * One callback per step: setting it again replaces the last one, and navigating before it is
     * set does nothing.
     */
    private var onNavigationCallback: ((NavigationActionType) -> Unit)? = null

    /**
     * Built on first access and then reused for this step object, so any state a step reads while
     * building its view must be set before then; a null manager context throws here.
     */
    val view: T by lazy { createView(requireNotNull(subscriptionManager.context)) }

    protected abstract fun createView(context: Context): T

    fun setOnNavigationCallback(callback: (NavigationActionType) -> Unit) {
        onNavigationCallback = callback
    }

    protected fun navigate(action: NavigationActionType) {
        onNavigationCallback?.invoke(action)
    }

    protected fun next(step: SubscriptionStep<AbstractStepView>) = navigate(NavigationActionType.Next(step))

    /** Server answers may come on a network thread (a JVM without Android's main-thread callbacks). */
    protected fun onMainThread(block: () -> Unit) {
        VHXApplication.uiHandler.post(block)
    }

    /** The step as JSON, which [SerializedStep.parseStep] turns back into the step. */
    open fun serialize(): String = SerializedStep(javaClass.simpleName).toJsonFormat()

    /**
     * After a sign-in or a purchase: Success when the server says the subscription is active. Otherwise the
     * customer, now signed in, is offered the plans, or told the subscription has expired on a sign-in only
     * site, and leaves the gate on an ad-supported one.
     */
    protected fun checkSubscription(view: AbstractStepView) {
        // Loading stays on until the server answers, and the answer is handled on the main thread.
        view.isLoading = true
        subscriptionManager.isSubscriber { result -> onMainThread {
            view.isLoading = false
            val status = (result as? Result.Completed)?.value
            // Branches are tried in order, so a site that is both ad-supported and sign-in only
            // closes the gate without the expired message.
            when {
                // A request that didn't complete gives a null status, which is shown as a
                // connection error while the user stays on this step.
                status == null -> view.showError(R.string.general_no_connection_error)
                status == SubscriptionStatusResult.ACTIVE -> next(Success(subscriptionManager))
                Branded.isAvod -> navigate(NavigationActionType.Close)
                Branded.signInOnly -> SubscriptionManager.showSubscriptionExpiredMessage(view.context) { navigate(NavigationActionType.Close) }
                else -> next(Plans(subscriptionManager, true))
            }
        } }
    }

    /**
     * Only SUCCESS goes on, and even then the gate waits for [checkSubscription] to see an active
     * subscription.
     */
    protected fun onPurchaseResult(view: AbstractStepView, result: Result<PurchaseResult>) = onMainThread {
        view.isLoading = false
        // A result that isn't Completed maps to null and is reported as no connection; purchase
        // codes not listed get the generic error.
        when ((result as? Result.Completed)?.value) {
            PurchaseResult.SUCCESS -> checkSubscription(view)
            null -> view.showError(R.string.general_no_connection_error)
            PurchaseResult.PAYMENT_REQUIRED -> view.showError(R.string.subscription_payment_required_error)
            PurchaseResult.NOT_FOUND -> view.showError(R.string.subscription_purchase_not_found_error)
            else -> view.showError(R.string.subscription_generic_error)
        }
    }

    /** The welcome screen: subscribe or sign up, sign in, restore purchases, or browse without signing in. */
    class Start(manager: SubscriptionManager) : SubscriptionStep<StartStepView>(manager) {
        /**
         * Read only when the view is built, so it must be set before [view] is first used.
         */
        private var browseOptionAvailable = true

        fun setBrowseOptionAvailable(available: Boolean) {
            browseOptionAvailable = available
        }

        override fun createView(context: Context) = StartStepView(context).apply {
            // A store purchase that no account has yet is finished before anything else
            val pendingPurchase = VHXApplication.preferences.pendingSubscriptionPurchaseData != null
            titleTextView.text = context.getString(R.string.subscription_start_title_text, Branded.siteTitle)
            // Label priority: an ad-supported site's account label wins over a pending purchase's
            // resume label, which in turn wins over the free-trial label.
            subscribeButton.setText(when {
                Branded.isAvod -> R.string.subscription_start_create_account_button_avod
                pendingPurchase -> R.string.subscription_resume_registration_button
                Branded.hasFreeTrial -> R.string.subscription_create_account_button_free_trial
                else -> R.string.subscription_subscribe_button
            })
            // A sign-in only site hides subscribing, leaving sign-in and the other buttons.
            subscribeButton.visibility = if (Branded.signInOnly) View.GONE else View.VISIBLE
            restoreButton.visibility = if (Branded.hasRestoreButton) View.VISIBLE else View.GONE
            browseButton.visibility = if (browseOptionAvailable) View.VISIBLE else View.GONE
            subscribeButton.setOnClickListener {
                AnalyticsClient.sendEvent(PlatformEventType.SIGN_UP, Screen.WELCOME_GATE)
                // Goes straight to account creation when there is nothing to buy (ad-supported) or
                // a purchase is already waiting; otherwise a plan is chosen first.
                next(if (Branded.isAvod || pendingPurchase) CreateAccount(subscriptionManager) else Plans(subscriptionManager, false))
            }
            signInButton.setOnClickListener {
                AnalyticsClient.sendEvent(PlatformEventType.SIGN_IN, Screen.WELCOME_GATE)
                next(SignIn(subscriptionManager))
            }
            restoreButton.setOnClickListener { next(Restore(subscriptionManager)) }
            browseButton.setOnClickListener { navigate(NavigationActionType.Browse) }
        }
    }

    /** E-mail and password sign-in; with no password the server e-mails a sign-in link, which MagicLink waits for. */
    class SignIn(manager: SubscriptionManager, private val email: String? = null) : SubscriptionStep<FormStepView>(manager) {

        /**
         * Keeps the e-mail, so a step rebuilt after Back or a restart still has it filled in.
         */
        override fun serialize() = SerializedStep("SignIn", email).toJsonFormat()

        override fun createView(context: Context) = FormStepView(context).apply {
            titleTextView.setText(R.string.subscription_sign_in_title_text)
            messageTextView.setText(R.string.subscription_sign_in_message_text)
            emailField.text = email
            setSubmitText(R.string.subscription_sign_in_button)
            forgotPasswordButton.visibility = View.VISIBLE
            forgotPasswordButton.setOnClickListener {
                // The typed e-mail is trimmed and URL-encoded before it goes into the
                // forgot-password URL, which is opened with ACTION_VIEW.
                val url = Branded.forgotPasswordUrlForEmail(Uri.encode(emailField.text.orEmpty().trim()))
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            onSubmit = { email, password -> signIn(this, email, password) }
        }

        private fun signIn(view: FormStepView, email: String, password: String) {
            view.isLoading = true
            val authentication = SubscriptionAuthentication(email, password, Branded.clientId, Branded.clientSecret)
            // The client's answer is read here, since it carries the token or the sign-in link's status URL
            SubscriptionClient(view.context, Branded.id).authenticate(authentication) { result -> onMainThread {
                view.isLoading = false
                // Only a successful request's answer is examined. A failed request, or a
                // successful one with neither result, falls to the error branch.
                when (val response = (result as? SubscriptionClient.RequestResult.Success)?.value?.getResult()) {
                    is AuthenticationResponse.Result.Authenticated -> {
                        VHXApplication.preferences.userEmail = email
                        VHXApplication.preferences.privateOAuthToken = response.oAuthToken
                        AnalyticsClient.sendEvent(PlatformEventType.AUTHENTICATION)
                        checkSubscription(view)
                    }
                    is AuthenticationResponse.Result.MagicLink -> next(MagicLink(subscriptionManager, email, response.statusUrl))
                    else -> view.showError(if (result is SubscriptionClient.RequestResult.Failed) R.string.subscription_sign_in_error else R.string.general_no_connection_error)
                }
            } }
        }
    }

    /** Waits, while shown, for the customer to open the sign-in link the server e-mailed to [email]. */
    class MagicLink(manager: SubscriptionManager, private val email: String, private val statusUrl: String) : SubscriptionStep<MessageStepView>(manager) {

        /**
         * Both fields are needed to rebuild the step; [SerializedStep.parseStep] gives null
         * without either one.
         */
        override fun serialize() = SerializedStep("MagicLink", email, statusUrl).toJsonFormat()

        override fun createView(context: Context) = MessageStepView(context).apply {
            titleTextView.setText(R.string.subscription_magic_link_title_text)
            messageTextView.text = context.getString(R.string.subscription_magic_link_message_text, email)
            actionButton.setText(R.string.subscription_magic_link_password_button)
            actionButton.visibility = View.VISIBLE
            // Switching to password sign-in passes the e-mail on, so the form starts filled in.
            actionButton.setOnClickListener { next(SignIn(subscriptionManager, email)) }
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                // The status check runs only while the view is attached. When
                // [SubscriptionActivity] removes the view on a step change or on destroy, the
                // detach below fires and stops the check.
                override fun onViewAttachedToWindow(v: View) {
                    subscriptionManager.startCheckingAuthenticationStatus(SubscriptionUser(email, ""), statusUrl) { success ->
                        if (success) {
                            AnalyticsClient.sendEvent(PlatformEventType.AUTHENTICATION)
                            // A completed sign-in must still pass the subscription check before
                            // the gate opens.
                            checkSubscription(this@apply)
                        } else {
                            showError(R.string.subscription_magic_link_expired_error)
                        }
                    }
                }

                override fun onViewDetachedFromWindow(v: View) = subscriptionManager.stopCheckingAuthentication()
            })
        }
    }

    /** The store's plans. A plan bought by a signed-in customer goes to the server at once; otherwise an account is made for it. */
    class Plans(manager: SubscriptionManager, private val isRenew: Boolean) : SubscriptionStep<PlansStepView>(manager) {

        /**
         * Only [isRenew] is kept; the plan list is loaded again when the step is rebuilt.
         */
        override fun serialize() = SerializedStep("Plans", isRenew = isRenew).toJsonFormat()

        override fun createView(context: Context) = PlansStepView(context).apply {
            titleTextView.setText(if (isRenew) R.string.subscription_renew_title_text else R.string.subscription_plans_title_text)
            // post queues [loadPlans] to run after the view is built, and loading stays on until
            // the store answers.
            isLoading = true
            post { loadPlans(this) }
        }

        private fun loadPlans(view: PlansStepView) {
            SubscriptionHandler.observeSubscriptionsOnce(subscriptionManager.lifecycleOwner ?: return) { result ->
                view.isLoading = false
                // Plans are limited to those whose ids the site lists. A failed request gives
                // null, which shows the unavailable error just as an empty list does.
                val plans = (result as? SubscriptionHandler.RequestResult.Completed)?.value?.filter { it.id in Branded.subscriptionIds }
                if (plans.isNullOrEmpty()) view.showError(R.string.subscription_plans_unavailable_error)
                plans?.forEach { plan ->
                    view.plansContainer.addView(InfoActionBox(view.context).apply {
                        title = plan.formattedTitle(isRenew)
                        description = plan.formattedDescription(isRenew)
                        actionLabel = context.getString(R.string.subscription_plans_option_select_button)
                        // Each plan gets its own box, and that box's button buys that plan.
                        onActionButtonPressed = { buy(view, plan) }
                    })
                }
            }
        }

        private fun buy(view: PlansStepView, plan: Subscription) {
            // The analytics screen tells a renewal apart from a first plan choice.
            AnalyticsClient.sendEvent(PlatformEventType.SUBSCRIBE_TAPPED, if (isRenew) Screen.RENEWAL_GATE else Screen.PLAN_SELECTION)
            view.isLoading = true
            subscriptionManager.buy(plan.id, object : PaymentListener {
                override fun paymentCompleted() = onPaid(view)

                // Canceling just drops the spinner and leaves the plans on screen with no error.
                override fun paymentCanceled() {
                    view.isLoading = false
                }

                override fun paymentFailed() {
                    view.isLoading = false
                    view.showError(R.string.subscription_purchase_failed_error)
                }
            })
        }

        private fun onPaid(view: PlansStepView) {
            SubscriptionHandler.observePurchasesOnce(subscriptionManager.lifecycleOwner ?: return) { result ->
                val purchase = (result as? SubscriptionHandler.RequestResult.Completed)?.value?.lastOrNull()
                when {
                    purchase == null -> {
                        view.isLoading = false
                        view.showError(R.string.subscription_purchase_failed_error)
                    }
                    // A signed-in customer's purchase goes to the server with the stored e-mail,
                    // and loading stays on until [onPurchaseResult] ends it.
                    VHXApplication.preferences.isLoggedIn -> {
                        val user = SubscriptionUser(VHXApplication.preferences.userEmail, "")
                        subscriptionManager.purchase(user, purchase) { onPurchaseResult(view, it) }
                    }
                    else -> {
                        // Kept until the server has it, so the account can still be made after a restart
                        VHXApplication.preferences.pendingSubscriptionPurchaseData = purchase
                        view.isLoading = false
                        // CreateAccount reads the pending purchase when it is constructed, so the
                        // purchase has to be stored before this line.
                        next(CreateAccount(subscriptionManager))
                    }
                }
            }
        }
    }

    /**
     * The new customer's e-mail and password: the account is made for the store purchase waiting for one,
     * or, on an ad-supported site, as a free account.
     */
    class CreateAccount(manager: SubscriptionManager) : SubscriptionStep<FormStepView>(manager) {
        /**
         * Read once when the step is constructed, so a step rebuilt after a restart picks up a
         * purchase saved before it.
         */
        private val purchase = VHXApplication.preferences.pendingSubscriptionPurchaseData

        override fun createView(context: Context) = FormStepView(context).apply {
            titleTextView.setText(R.string.subscription_create_account_title_text)
            messageTextView.visibility = View.GONE
            emailField.text = VHXApplication.preferences.pendingSubscriptionUser?.email
            // With a minimum of 6, a 5-character password fails and a 6-character one passes; a
            // null value counts as no characters.
            passwordField.textValidator = { it.orEmpty().length >= MIN_PASSWORD_LENGTH }
            passwordField.errorMessage = context.getString(R.string.subscription_password_length_error, MIN_PASSWORD_LENGTH)
            setSubmitText(R.string.subscription_create_account_button)
            onSubmit = { email, password -> createAccount(this, SubscriptionUser(email, password)) }
        }

        private fun createAccount(view: FormStepView, user: SubscriptionUser) {
            view.isLoading = true
            // A waiting purchase makes the account for that purchase; only when there is none does
            // an ad-supported site make a free account.
            when {
                purchase != null -> subscriptionManager.purchase(user, purchase) { onPurchaseResult(view, it) }
                Branded.isAvod -> subscriptionManager.hasAccount(user.email) { result -> onMainThread {
                    // ACTIVE here is treated as the e-mail already having an account, so none is
                    // made. Any other answer, failed ones included, goes on to create it.
                    if ((result as? Result.Completed)?.value == SubscriptionStatusResult.ACTIVE) {
                        view.isLoading = false
                        view.showError(R.string.subscription_email_taken_error)
                    } else {
                        // The free account's result goes through [onPurchaseResult] like a
                        // purchase, so it too ends in the subscription check.
                        subscriptionManager.createFreeAccount(user) { onPurchaseResult(view, it) }
                    }
                } }
                // No purchase to make the account for: a plan is chosen first
                else -> next(Plans(subscriptionManager, false))
            }
        }
    }

    /** Signs in the customer who owns this store account's subscription. */
    class Restore(manager: SubscriptionManager) : SubscriptionStep<MessageStepView>(manager) {

        override fun createView(context: Context) = MessageStepView(context).apply {
            titleTextView.setText(R.string.subscription_restore_title_text)
            messageTextView.setText(R.string.subscription_restore_message_text)
            isLoading = true
            // Restoring starts once the view is built, with loading shown until the store or the
            // server answers.
            post { restore(this) }
        }

        private fun restore(view: MessageStepView) {
            val owner = subscriptionManager.lifecycleOwner ?: return
            // The store's purchases come after its plans, and not at all when the store can't be reached
            SubscriptionHandler.observeSubscriptionsOnce(owner) { plans ->
                if (plans is SubscriptionHandler.RequestResult.Failed) return@observeSubscriptionsOnce storeUnavailable(view)
                SubscriptionHandler.observePurchasesOnce(owner) { result ->
                    val purchase = (result as? SubscriptionHandler.RequestResult.Completed)?.value?.firstOrNull()
                    when {
                        // The restore result goes through [onPurchaseResult], so a restored
                        // purchase also ends in the subscription check.
                        purchase != null -> subscriptionManager.restore(purchase) { onPurchaseResult(view, it) }
                        // The store answered but reported no purchase, so the message names the
                        // store the app was installed from.
                        result is SubscriptionHandler.RequestResult.Completed -> {
                            view.isLoading = false
                            view.showError(if (VHXApplication.wasInstalledFromAmazon) R.string.subscription_restore_failed_message_error_amazon
                                else R.string.subscription_restore_failed_message_error_google)
                        }
                        else -> storeUnavailable(view)
                    }
                }
            }
        }

        /**
         * Used both for a failed plan request and for a purchase request that didn't complete.
         */
        private fun storeUnavailable(view: MessageStepView) {
            view.isLoading = false
            view.showError(R.string.subscription_store_unavailable_error)
        }
    }

    /** Opened for a signed-in customer: asks the server about the subscription, then lets them through or offers to renew. */
    class Renew(manager: SubscriptionManager) : SubscriptionStep<MessageStepView>(manager) {

        override fun createView(context: Context) = MessageStepView(context).apply {
            titleTextView.setText(R.string.subscription_renew_title_text)
            actionButton.setText(R.string.general_retry_button)
            actionButton.visibility = View.VISIBLE
            // Retry reruns the same check, which also runs once on its own after the view is
            // built.
            actionButton.setOnClickListener { checkSubscription(this) }
            post { checkSubscription(this) }
        }
    }

    /** The gate is passed; whoever shows the gate closes it on this step. */
    class Success(manager: SubscriptionManager) : SubscriptionStep<MessageStepView>(manager) {

        /**
         * No buttons: reaching this step is the signal to the host, and [SubscriptionActivity]
         * finishes instead of showing it.
         */
        override fun createView(context: Context) = MessageStepView(context).apply {
            titleTextView.setText(R.string.subscription_success_title_text)
        }
    }

    /** What a step keeps across restarts: its name and the data it was made with. */
    class SerializedStep(
        val name: String?,
        val email: String? = null,
        val statusUrl: String? = null,
        val isRenew: Boolean = false
    ) : JSONModel() {

        /**
         * Names match the class names the default [serialize] writes. Success, unknown names and a
         * MagicLink missing its e-mail or status URL give null, which the activity turns into
         * Start.
         */
        fun parseStep(manager: SubscriptionManager): SubscriptionStep<AbstractStepView>? = when (name) {
            "Start" -> Start(manager)
            "SignIn" -> SignIn(manager, email)
            "MagicLink" -> if (email != null && statusUrl != null) MagicLink(manager, email, statusUrl) else null
            "Plans" -> Plans(manager, isRenew)
            "CreateAccount" -> CreateAccount(manager)
            "Restore" -> Restore(manager)
            "Renew" -> Renew(manager)
            else -> null
        }

        companion object {
            /**
             * Only a JSON syntax error is caught, and it is turned into null.
             */
            fun fromJson(json: String?): SerializedStep? = try {
                Gson().fromJson(json, SerializedStep::class.java)
            } catch (e: JsonSyntaxException) {
                null
            }
        }
    }

    companion object {
        /**
         * Used for both the password check and its error message, so the two always agree.
         */
        private const val MIN_PASSWORD_LENGTH = 6
    }
}
