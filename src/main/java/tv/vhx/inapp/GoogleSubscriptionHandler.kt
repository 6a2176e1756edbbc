/*
 * Buys and looks up subscriptions through Google Play billing. Each request first goes through
 * whenConnected, which opens the billing connection when it isn't ready and otherwise runs at
 * once. If the connection fails, the request posts Failed to the LiveData it would have filled.
 * Plans go to subscriptionsLiveData, owned purchases go to purchasesLiveData, and the outcome of
 * buy goes to purchaseResultLiveData, all with postValue, so callbacks from any thread can post to
 * them.
 */
package tv.vhx.inapp

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams
import java.lang.ref.WeakReference
import tv.vhx.util.Branded

/**
 * Subscriptions bought through Google Play billing.
 */
class GoogleSubscriptionHandler(activity: FragmentActivity) : SubscriptionHandler(WeakReference(activity)) {

    /**
     * This listener receives the outcome of every billing flow launched by buy.
     */
    private val billingClient = BillingClient.newBuilder(activity.applicationContext)
        .setListener { result, purchases -> onPurchasesUpdated(result, purchases) }
        .enablePendingPurchases()
        .build()

    /**
     * Empty ids are left out of the queries.
     */
    private val subscriptionIds: List<String>
        get() = listOf(Branded.monthlySubscriptionId, Branded.yearlySubscriptionId).filter { it.isNotEmpty() }

    /** Runs [block] once connected to Play billing; [onFailure] when it can't connect. */
    private fun whenConnected(onFailure: () -> Unit = {}, block: () -> Unit) {
        // A dropped connection leaves isReady false, so the next call reconnects here;
        // onBillingServiceDisconnected itself does nothing.
        if (billingClient.isReady) return block()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) block() else onFailure()
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Only the purchase's first product is kept, or an empty string when it has none.
     */
    private fun Purchase.toPurchaseData() = PurchaseData(packageName, skus.firstOrNull().orEmpty(), purchaseToken)

    override fun onResume() {
        whenConnected({ subscriptionsLiveData.postValue(RequestResult.Failed()) }) {
            val params = SkuDetailsParams.newBuilder().setSkusList(subscriptionIds).setType(BillingClient.SkuType.SUBS).build()
            billingClient.querySkuDetailsAsync(params) { result, details ->
                subscriptionsLiveData.postValue(
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        RequestResult.Completed(details.orEmpty().map { Subscription(it.sku, it.price, it.priceCurrencyCode) })
                    } else RequestResult.Failed()
                )
            }
            // Runs alongside the plan query rather than after it, and the two answers arrive
            // independently.
            requestPurchases()
        }
    }

    override fun requestPurchases() {
        whenConnected({ purchasesLiveData.postValue(RequestResult.Failed()) }) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, purchases ->
                purchasesLiveData.postValue(
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Pending purchases are left out, so only paid subscriptions count as
                        // owned.
                        RequestResult.Completed(purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.map { it.toPurchaseData() })
                    } else RequestResult.Failed()
                )
            }
        }
    }

    override fun buy(targetActivity: Activity, itemId: String) {
        whenConnected({ purchaseResultLiveData.postValue(RequestResult.Failed()) }) {
            val params = SkuDetailsParams.newBuilder().setSkusList(listOf(itemId)).setType(BillingClient.SkuType.SUBS).build()
            billingClient.querySkuDetailsAsync(params) { result, details ->
                val skuDetails = details?.firstOrNull()
                // An empty answer for the id fails the purchase, just as an error code does.
                if (result.responseCode != BillingClient.BillingResponseCode.OK || skuDetails == null) {
                    purchaseResultLiveData.postValue(RequestResult.Failed())
                } else {
                    // The billing flow is launched on the UI thread, whatever thread the details
                    // callback came on.
                    targetActivity.runOnUiThread {
                        billingClient.launchBillingFlow(targetActivity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
                    }
                }
            }
        }
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Unlike requestPurchases, this posts every purchase in the update, pending ones
                // included, before the result.
                purchasesLiveData.postValue(RequestResult.Completed(purchases.orEmpty().map { it.toPurchaseData() }))
                purchaseResultLiveData.postValue(RequestResult.Completed(true))
            }
            // A user cancel is an ended purchase rather than an error.
            BillingClient.BillingResponseCode.USER_CANCELED -> purchaseResultLiveData.postValue(RequestResult.Completed(false))
            else -> purchaseResultLiveData.postValue(RequestResult.Failed())
        }
    }

    override fun onDestroy() {
        billingClient.endConnection()
    }
}
