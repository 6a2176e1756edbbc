/*
 * Buys and looks up subscriptions through the Amazon Appstore's PurchasingService. Every instance
 * registers the same listener object held in the companion. That listener posts its answers to the
 * LiveData results and keeps prices and the user's data in companion fields, so they outlive any
 * one activity. onResume asks for user data, product data and purchase updates, and each answer
 * comes back to the listener on its own.
 */
package tv.vhx.inapp

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse
import java.lang.ref.WeakReference
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/**
 * Subscriptions bought through the Amazon Appstore (apps installed from it, Fire TV).
 */
class AmazonSubscriptionHandler(activity: FragmentActivity) : SubscriptionHandler(WeakReference(activity)) {

    companion object {
        /** The prices the Appstore gives for the brand's monthly and yearly subscriptions, once fetched. */
        var monthlyPrice: String? = null
            private set
        var yearlyPrice: String? = null
            private set

        /**
         * Set by a successful user data answer or by the user data carried in purchase answers.
         * Until then it is null, which leaves the Amazon user and marketplace of a PurchaseData
         * null.
         */
        private var userData: UserData? = null

        /**
         * The receipt id goes into purchaseToken, which notifyFulfillment hands back to the
         * Appstore.
         */
        private fun Receipt.toPurchaseData() =
            PurchaseData(VHXApplication.context.packageName, sku, receiptId, userData?.userId, userData?.marketplace)

        /** Tells the Appstore that the API server has granted the subscription. */
        fun notifyFulfillment(purchaseData: PurchaseData) {
            PurchasingService.notifyFulfillment(purchaseData.purchaseToken, FulfillmentResult.FULFILLED)
        }

        val amazonPurchasingListener = object : PurchasingListener {
            override fun onUserDataResponse(response: UserDataResponse) {
                if (response.requestStatus == UserDataResponse.RequestStatus.SUCCESSFUL) userData = response.userData
            }

            override fun onProductDataResponse(response: ProductDataResponse) {
                if (response.requestStatus != ProductDataResponse.RequestStatus.SUCCESSFUL) {
                    subscriptionsLiveData.postValue(RequestResult.Failed())
                    return
                }
                val products = response.productData.values
                // A plan the Appstore didn't return leaves its price null.
                monthlyPrice = products.firstOrNull { it.sku == Branded.monthlySubscriptionId }?.price
                yearlyPrice = products.firstOrNull { it.sku == Branded.yearlySubscriptionId }?.price
                subscriptionsLiveData.postValue(RequestResult.Completed(products.map { Subscription(it.sku, it.price, null) }))
            }

            override fun onPurchaseResponse(response: PurchaseResponse) {
                response.userData?.let { userData = it }
                when (response.requestStatus) {
                    // A purchase the user already owns counts as a success. Its receipt is posted
                    // to the purchases before the result, so observers of the result can find it.
                    PurchaseResponse.RequestStatus.SUCCESSFUL, PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> {
                        response.receipt?.let { purchasesLiveData.postValue(RequestResult.Completed(listOf(it.toPurchaseData()))) }
                        purchaseResultLiveData.postValue(RequestResult.Completed(true))
                    }
                    // FAILED is reported as an ended purchase rather than an error, the same
                    // answer the Google handler gives for a canceled one; every other status is an
                    // error.
                    PurchaseResponse.RequestStatus.FAILED -> purchaseResultLiveData.postValue(RequestResult.Completed(false))
                    else -> purchaseResultLiveData.postValue(RequestResult.Failed())
                }
            }

            override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
                response.userData?.let { userData = it }
                if (response.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                    // Canceled receipts are dropped, so a lapsed subscription does not count as
                    // owned.
                    purchasesLiveData.postValue(RequestResult.Completed(response.receipts.filter { !it.isCanceled }.map { it.toPurchaseData() }))
                } else {
                    purchasesLiveData.postValue(RequestResult.Failed())
                }
            }
        }
    }

    init {
        PurchasingService.registerListener(activity.applicationContext, amazonPurchasingListener)
    }

    override fun onResume() {
        PurchasingService.getUserData()
        PurchasingService.getProductData(setOf(Branded.monthlySubscriptionId, Branded.yearlySubscriptionId))
        requestPurchases()
    }

    override fun requestPurchases() {
        // true asks for every purchase from the start rather than only those since the last call.
        PurchasingService.getPurchaseUpdates(true)
    }

    override fun buy(targetActivity: Activity, itemId: String) {
        // The Appstore shows its own purchase screen, so targetActivity isn't used; the outcome
        // reaches onPurchaseResponse.
        PurchasingService.purchase(itemId)
    }
}
