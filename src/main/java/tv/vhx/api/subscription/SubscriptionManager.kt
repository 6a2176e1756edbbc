/*
 * Runs the app's subscription account work: sign-in, subscription and account status checks, store
 * purchases, free sign-up, restores and login polling. Each request goes through
 * SubscriptionClient, and its answer comes back as a Result that keeps server outcomes apart from
 * network failures. HTTP status codes become outcome enums: 401 for authentication, 402 and 404
 * for purchases, and 404 meaning no customer. Successful answers write the email, customer and
 * OAuth details into VHXApplication.preferences, and later calls read them back; isSubscriber, for
 * example, reads the stored email to decide whether user details must be fetched first. At most
 * one AuthenticationStatusThread is tracked, and a new one replaces the old only through the old
 * one's cancel callback.
 */
package tv.vhx.api.subscription

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.models.JSONModel
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.AmazonSubscriptionBilling
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.subscription.GoogleSubscriptionBilling
import tv.vhx.api.models.subscription.SubscriptionAuthentication
import tv.vhx.api.models.subscription.SubscriptionPurchase
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionClient.RequestResult
import tv.vhx.extension.debugLog
import tv.vhx.inapp.AmazonSubscriptionHandler
import tv.vhx.inapp.PaymentListener
import tv.vhx.inapp.PurchaseData
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.subscription.SubscriptionStep
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.util.Branded
import tv.vhx.util.Device

/**
 * Store buying and teardown go to subscriptionHandler, whose target activity and lifecycle owner
 * are exposed as properties.
 */
class SubscriptionManager(
    context: Context,
    private val subscriptionHandler: SubscriptionHandler
) {

    /**
     * All network requests go through this client, which is scoped to the brand by Branded.id.
     */
    private val client: SubscriptionClient = SubscriptionClient(context, Branded.id)
    /**
     * The polling thread that startCheckingAuthenticationStatus replaces and that
     * stopCheckingAuthentication and destroy cancel.
     */
    private var authenticationStatusThread: AuthenticationStatusThread? = null

    /**
     * Yields null whenever the handler's activity reference returns nothing, so callers must
     * handle a missing context.
     */
    val context: Context?
        get() = subscriptionHandler.targetActivityRef.get()

    val lifecycleOwner: LifecycleOwner?
        get() = subscriptionHandler.lifecycleOwner

    /**
     * authenticate returns SUCCESS on success, UNAUTHORIZED on HTTP 401 and FAILED on any other
     * HTTP error.
     */
    enum class AuthenticationResult {
        SUCCESS, MAGIC_LINK, UNAUTHORIZED, FAILED
    }

    /**
     * ACTIVE means the customer has a subscription for Branded.id, or for hasAccount that the
     * account exists. NEED_RENEW means a customer without one, and NONE means a 404.
     */
    enum class SubscriptionStatusResult {
        ACTIVE, NEED_RENEW, UNKNOWN, NONE
    }

    /**
     * parsePurchaseResponse fills these from HTTP codes, and purchase also matches their names,
     * ignoring case, against the failSubscription preference.
     */
    enum class PurchaseResult {
        SUCCESS,
        PAYMENT_REQUIRED,
        NOT_FOUND,
        UNKNOWN_ERROR
    }

    /**
     * NetworkError carries no value, so callers can tell an unreachable server from a definite
     * answer.
     */
    sealed class Result<T> {
        class NetworkError<T> : Result<T>()
        class Completed<T>(val value: T) : Result<T>()
    }

    fun authenticate(subscriptionUser: SubscriptionUser, callback: (Result<AuthenticationResult>) -> Unit) {
        client.authenticate(subscriptionAuthenticationFromUser(subscriptionUser)) { result ->
            when (result) {
                is RequestResult.Success -> {
                    // The email is saved only after a successful sign-in, and the parameterless
                    // isSubscriber later relies on it being there.
                    VHXApplication.preferences.userEmail = subscriptionUser.email
                    callback(Result.Completed(AuthenticationResult.SUCCESS))
                }
                is RequestResult.Failed -> {
                    // A missing response gives a null code, which falls through to FAILED rather
                    // than UNAUTHORIZED.
                    if (result.error.response?.code() == 401) {
                        callback(Result.Completed(AuthenticationResult.UNAUTHORIZED))
                    } else {
                        callback(Result.Completed(AuthenticationResult.FAILED))
                    }
                }
                else -> {
                    // Any other request result, such as a network error, is reported without an
                    // outcome.
                    callback(Result.NetworkError())
                }
            }
        }
    }

    /**
     * With no stored email, user details are fetched on the io scheduler, saved, and then checked
     * by their email on the main thread. The returned disposable covers only that fetch, so it is
     * null when an email is already stored.
     */
    fun isSubscriber(callback: (Result<SubscriptionStatusResult>) -> Unit) : Disposable? {
        val customerEmail = VHXApplication.preferences.getUserEmail(null)
        var disposable: Disposable? = null
        if (customerEmail == null) {
            disposable = client.checkSubscriptionStatus()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe ({ user ->
                        VHXApplication.preferences.setUserDetails(user)
                        isSubscriber(user.email, callback)
                    }, {
                        // Any failure while fetching user details becomes a network error, even an
                        // HTTP one.
                        callback(Result.NetworkError())
                    })
        } else {
            isSubscriber(customerEmail, callback)
        }
        return disposable
    }

    /**
     * Only a 404 yields NONE; unlike isSubscriber, every other HTTP error is reported as a network
     * error.
     */
    fun hasAccount(email: String, callback: (Result<SubscriptionStatusResult>) -> Unit) {
        client.checkAccountStatus(email) { result ->
            when (result) {
                is RequestResult.Success -> {
                    callback(Result.Completed(SubscriptionStatusResult.ACTIVE))
                }
                is RequestResult.Failed -> {
                    if (result.error.response?.code() == 404) {
                        callback(Result.Completed(SubscriptionStatusResult.NONE))
                    } else {
                        callback(Result.NetworkError())
                    }
                }
                else -> {
                    callback(Result.NetworkError())
                }
            }
        }
    }

    /**
     * On success the customer, possibly null, is stored in preferences before the callback runs.
     */
    fun isSubscriber(email: String, callback: (Result<SubscriptionStatusResult>) -> Unit) {
        client.checkSubscriptionStatus(email) { result ->
            when (result) {
                // Request Completed with success
                is RequestResult.Success -> {
                    // Comparing with true makes a null customer count as having no subscription,
                    // so it yields NEED_RENEW.
                    val status = if (result.value?.hasSubscriptionFor(Branded.id) == true) {
                        SubscriptionStatusResult.ACTIVE
                    } else {
                        SubscriptionStatusResult.NEED_RENEW
                    }
                    VHXApplication.preferences.customer = result.value
                    callback(Result.Completed(status))
                }

                // Request Completed with error
                is RequestResult.Failed -> {
                    val status = result.error.response?.code()
                    // A 404 means no customer exists for this email.
                    if (status != null && status == 404) {
                        callback(Result.Completed(SubscriptionStatusResult.NONE))
                    } else {
                        callback(Result.NetworkError())
                    }
                }

                is RequestResult.NetworkError -> {
                    callback(Result.NetworkError())
                }
            }
        }
    }

    /**
     * Single version of the email-based check. A stored email makes the first step
     * Single.just(true), which only triggers flatMap. Otherwise the fetched details are saved in
     * doOnSuccess, and flatMap then reads the email they stored.
     */
    fun isSubscriber(): Single<SubscriptionStatusResult> {
        val userDetailsObservable = if (VHXApplication.preferences.getUserEmail(null) == null) {
            client.checkSubscriptionStatus().doOnSuccess {
                VHXApplication.preferences.setUserDetails(it)
            }
        } else {
            Single.just(true)
        }
        return userDetailsObservable
                .flatMap { client.checkSubscriptionStatus(VHXApplication.preferences.getUserEmail(null)) }
                .map {
                    VHXApplication.preferences.customer = it
                    when {
                        it.hasSubscriptionFor(Branded.id) -> SubscriptionStatusResult.ACTIVE
                        else -> SubscriptionStatusResult.NEED_RENEW
                    }
                }
                .onErrorReturn {
                    // 404 maps to NONE. Rethrowing inside onErrorReturn turns every other error
                    // into an error of the returned Single.
                    if (it is HttpException && it.code() == 404) {
                        SubscriptionStatusResult.NONE
                    } else {
                        throw it
                    }
                }
    }

    /**
     * The pending purchase data and user stay in preferences until the client's callback runs,
     * which clears them whatever the outcome.
     */
    fun purchase(subscriptionUser: SubscriptionUser, purchaseData: PurchaseData, callback: (Result<PurchaseResult>) -> Unit) {
        val purchase = SubscriptionPurchase.forPurchasing(subscriptionUser, purchaseData.toBillingJson())

        VHXApplication.preferences.pendingSubscriptionPurchaseData = purchaseData
        VHXApplication.preferences.pendingSubscriptionUser = subscriptionUser

        // A failure result configured in the preferences short-circuits the purchase
        val failSubscription = VHXApplication.preferences.failSubscription
        // For example, failSubscription "payment_required" completes with PAYMENT_REQUIRED, while
        // "xyz" gives NetworkError. In both cases no request is sent and the pending data stays
        // set.
        if (!failSubscription.isNullOrEmpty()) {
            val failSubscriptionResult = PurchaseResult.values().firstOrNull { it.name.equals(failSubscription, true) }
            val result: Result<PurchaseResult> = if (failSubscriptionResult != null) Result.Completed(failSubscriptionResult) else Result.NetworkError()
            debugLog("Failure result: ${result.javaClass.simpleName}($failSubscriptionResult)")
            callback.invoke(result)
            return
        }

        // Login state is read before the request, so ACCOUNT_CREATED and AUTHENTICATION go only to
        // users who were logged out when they started buying.
        val isUserLoggedIn = VHXApplication.preferences.isLoggedIn
        client.purchase(purchase) { result: RequestResult<CustomerWithOAuth> ->
            VHXApplication.preferences.pendingSubscriptionPurchaseData = null
            VHXApplication.preferences.pendingSubscriptionUser = null
            // The callback runs before the analytics events and the Amazon fulfilment notice.
            callback.invoke(parsePurchaseResponse(result))
            if (result is RequestResult.Success) {
                if (!isUserLoggedIn) {
                    AnalyticsClient.sendEvent(PlatformEventType.ACCOUNT_CREATED)
                    AnalyticsClient.sendEvent(PlatformEventType.AUTHENTICATION)
                }
                // Amazon is notified only after the server accepted the purchase.
                if (VHXApplication.wasInstalledFromAmazon) {
                    AmazonSubscriptionHandler.notifyFulfillment(purchaseData)
                }
            }
        }
    }

    fun createFreeAccount(subscriptionUser: SubscriptionUser, callback: (Result<PurchaseResult>) -> Unit) {
        val purchase = SubscriptionPurchase.forFreeAccount(subscriptionUser)
        client.purchase(purchase) { result: RequestResult<CustomerWithOAuth> ->
            val isUserLoggedIn = VHXApplication.preferences.isLoggedIn
            callback.invoke(parsePurchaseResponse(result))
            if (result is RequestResult.Success) {
                // Every successful free sign-up sends REGISTRATION_COMPLETED, whatever the earlier
                // login state.
                AnalyticsClient.sendEvent(PlatformEventType.REGISTRATION_COMPLETED)
                if (!isUserLoggedIn) {
                    AnalyticsClient.sendEvent(PlatformEventType.ACCOUNT_CREATED)
                    AnalyticsClient.sendEvent(PlatformEventType.AUTHENTICATION)
                }
            }
        }
    }

    fun restore(purchaseData: PurchaseData, callback: (Result<PurchaseResult>) -> Unit) {
        // The customer is looked up by store billing alone, and success stores their credentials
        // just as a purchase does.
        val successfulPurchase = SubscriptionPurchase.forRestoring(purchaseData.toBillingJson())
        client.findCustomerByBilling(successfulPurchase) { result: RequestResult<CustomerWithOAuth> ->
            callback.invoke(parsePurchaseResponse(result))
            if (result is RequestResult.Success) {
                AnalyticsClient.sendEvent(PlatformEventType.AUTHENTICATION)
            }
        }
    }

    /**
     * Stores nothing, and passes null for any failed result or a customer without an email.
     */
    fun getPurchaseEmail(purchaseData: PurchaseData, callback: (String?) -> Unit) {
        val purchase = SubscriptionPurchase.forRestoring(purchaseData.toBillingJson())
        client.findCustomerByBilling(purchase) { result: RequestResult<CustomerWithOAuth> ->
            callback.invoke((result as? RequestResult.Success)?.value?.email)
        }
    }

    /**
     * One status check whose raw result goes to the callback; the polling thread uses the same
     * manager.
     */
    fun checkAuthenticationStatus(subscriptionUser: SubscriptionUser, statusURI: String, callback: (RequestResult<OAuthToken>) -> Unit) {
        client.checkAuthenticationStatus(subscriptionAuthenticationFromUser(subscriptionUser), statusURI, callback)
    }

    fun buy(subscriptionId: String, paymentListener: PaymentListener) {
        subscriptionHandler.buy(subscriptionId, paymentListener)
    }

    /**
     * On success each non-null field of the returned customer is saved separately, with the id
     * saved as a string. A null value still counts as SUCCESS.
     */
    private fun parsePurchaseResponse(result: RequestResult<CustomerWithOAuth>): Result<PurchaseResult> {
        return when (result) {
            is RequestResult.Success -> {
                result.value?.run {
                    oAuthToken?.run { VHXApplication.preferences.privateOAuthToken = this }
                    name?.run { VHXApplication.preferences.userName = this }
                    email?.run { VHXApplication.preferences.userEmail = this }
                    id?.run { VHXApplication.preferences.userId = toString() }
                }
                Result.Completed(PurchaseResult.SUCCESS)
            }
            is RequestResult.Failed -> {
                // For example, 402 gives PAYMENT_REQUIRED, while 500 or a missing response gives
                // UNKNOWN_ERROR.
                val purchaseResult = when (result.error.response?.code()) {
                    402 -> PurchaseResult.PAYMENT_REQUIRED
                    404 -> PurchaseResult.NOT_FOUND
                    else -> PurchaseResult.UNKNOWN_ERROR
                }
                Result.Completed(purchaseResult)
            }
            else -> {
                Result.NetworkError()
            }
        }
    }

    /**
     * The user's credentials are combined with the brand's client id and secret.
     */
    private fun subscriptionAuthenticationFromUser(subscriptionUser: SubscriptionUser): SubscriptionAuthentication =
        SubscriptionAuthentication(subscriptionUser.email, subscriptionUser.password, Branded.clientId, Branded.clientSecret)

    companion object {

        fun showSubscriptionExpiredMessage(
            context: Context,
            onDismissListener: ((dialog: DialogInterface) -> Unit) = { }
        ) {
            // On TV a dialog appears only if the context is a TvHomeActivity; otherwise nothing is
            // shown and onDismissListener never runs.
            when (Device.type) {
                Device.Type.TV -> (context as? TvHomeActivity)?.let {
                    val dialog = TvFullScreenDialog()
                        .setTitle(R.string.general_renew_message_tv_text)
                        .setupCancelButton(R.string.general_ok_button)
                        .setOnDismissListener(onDismissListener)
                    dialog.show(it.supportFragmentManager)
                }
                else -> {
                    // The OK button has no handler of its own, so the dialog just closes and
                    // onDismissListener runs.
                    AlertDialog.Builder(context, R.style.ThemedDialog)
                            .setMessage(R.string.general_renew_message_text_sign_in_only)
                            .setPositiveButton(R.string.general_ok_button, null)
                            .setOnDismissListener(onDismissListener)
                            .show()
                }
            }
        }
    }

    /**
     * The install source picks the billing body: Google uses package, product and token, while
     * Amazon uses token, user id and marketplace.
     */
    private fun PurchaseData.toBillingJson(): JSONModel = if (!VHXApplication.wasInstalledFromAmazon) {
        GoogleSubscriptionBilling(packageName, productId, purchaseToken)
    } else {
        AmazonSubscriptionBilling(purchaseToken, amazonUserId, amazonMarketPlace)
    }

    /**
     * With an existing thread, the replacement is created and recorded only inside the lambda
     * given to cancel, so it starts whenever cancel runs that lambda.
     */
    fun startCheckingAuthenticationStatus(subscriptionUser: SubscriptionUser, statusURI: String, callback: ((success: Boolean) -> Unit)) {
        authenticationStatusThread?.apply {
            cancel {
                val thread = AuthenticationStatusThread(this@SubscriptionManager, subscriptionUser, statusURI, callback)
                thread.start()
                authenticationStatusThread = thread
            }
        } ?: run {
            val thread = AuthenticationStatusThread(this@SubscriptionManager, subscriptionUser, statusURI, callback)
            thread.start()
            authenticationStatusThread = thread
        }
    }

    /**
     * Cancels with an empty completion and keeps the reference, so a later start still goes
     * through cancel.
     */
    fun stopCheckingAuthentication() {
        authenticationStatusThread?.run {
            cancel { }
        }
    }

    /**
     * Polling is cancelled before the handler is destroyed.
     */
    fun destroy() {
        authenticationStatusThread?.run {
            cancel { }
        }
        subscriptionHandler.onDestroy()
    }

    fun setCurrentSubscriptionStep(value: SubscriptionStep<out AbstractStepView>) {
        // The step is saved in serialized form, so getCurrentSubscriptionStep can rebuild it
        // later.
        VHXApplication.preferences.subscriptionStep = value.serialize()
    }

    fun getCurrentSubscriptionStep(): SubscriptionStep<AbstractStepView> {
        // Falls back to a new Start step when nothing is stored or the saved step cannot be
        // parsed.
        return SubscriptionStep.SerializedStep.fromJson(VHXApplication.preferences.subscriptionStep)?.parseStep(this) ?: SubscriptionStep.Start(this)
    }
}
