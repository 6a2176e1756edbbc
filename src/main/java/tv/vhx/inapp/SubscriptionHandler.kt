/*
 * Coordinates a subscription purchase between a caller's PaymentListener and a subclass that
 * performs the actual store purchase. Results travel through LiveData holders in the companion
 * object, which all instances share. buy stores the listener, registers onPurchaseResult on
 * purchaseResultLiveData and then calls the abstract buy. onPurchaseResult turns the RequestResult
 * into a completed, canceled or failed callback, drops the listener and posts null to the holder.
 * While a listener is held, each further buy call is canceled at once.
 */
package tv.vhx.inapp

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import java.lang.ref.WeakReference
import tv.vhx.util.download.observeOnce

/**
 * A class responsible for handling requests to purchase subscriptions
 */
abstract class SubscriptionHandler(val targetActivityRef: WeakReference<FragmentActivity>) {

    /**
     * Completed carries the payload, while Failed carries no value at all.
     */
    sealed class RequestResult<T> {
        class Completed<T>(val value: T): RequestResult<T>()
        class Failed<T>: RequestResult<T>()
    }

    companion object {
        /**
         * Subclasses publish their results into these holders, and the observe methods below read
         * them.
         */
        internal val subscriptionsLiveData = MutableLiveData<RequestResult<List<Subscription>>>()
        internal val purchasesLiveData = MutableLiveData<RequestResult<List<PurchaseData>>>()
        internal val purchaseResultLiveData = MutableLiveData<RequestResult<Boolean>>()

        fun observeSubscriptionsOnce(lifecycleOwner: LifecycleOwner, block: (RequestResult<List<Subscription>>) -> Unit) {
            subscriptionsLiveData.observeOnce(lifecycleOwner, block)
        }

        fun observePurchasesOnce(lifecycleOwner: LifecycleOwner, block: (RequestResult<List<PurchaseData>>) -> Unit) {
            purchasesLiveData.observeOnce(lifecycleOwner, block)
        }

        fun observeNextPurchaseResult(lifecycleOwner: LifecycleOwner, block: (RequestResult<Boolean>) -> Unit) {
            purchaseResultLiveData.observeOnce(lifecycleOwner, block)
        }
    }

    val lifecycleOwner: LifecycleOwner?
    private var currentPaymentListener: PaymentListener? = null

    init {
        // The activity is read once, at construction, so this is null if the reference was already
        // cleared then.
        lifecycleOwner = targetActivityRef.get()
    }

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Override this if needed
    }

    open fun onDestroy() {
        // Override this if needed
    }

    abstract fun onResume()

    protected open fun requestPurchases() {
        // Override this if needed
    }

    fun buy(subscriptionId: String, paymentListener: PaymentListener) {
        // Only one purchase runs at a time: a second caller is canceled immediately, and the first
        // listener is kept.
        if (currentPaymentListener != null) {
            paymentListener.paymentCanceled()
            return
        }

        val parent = targetActivityRef.get()
        // If the activity is gone, nothing is stored or started, and the listener gets no
        // callback.
        if (parent != null) {
            currentPaymentListener = paymentListener
            // observe the next result
            observeNextPurchaseResult(parent, onPurchaseResult)
            // The observer is registered before the purchase starts, so a result posted during the
            // purchase reaches onPurchaseResult.
            buy(parent, subscriptionId)
        }
    }

    protected abstract fun buy(targetActivity: Activity, itemId: String)

    private val onPurchaseResult = { buyResult: RequestResult<Boolean> ->
        // final call to handle the purchase result to resume the parent payment listener

        when (buyResult) {
            is RequestResult.Completed -> {
                if (buyResult.value) {
                    // Completion is posted to the main thread, and the listener is cleared inside
                    // that same block, so a buy arriving before it runs is still canceled.
                    Handler(Looper.getMainLooper()).post {
                        currentPaymentListener?.paymentCompleted()
                        currentPaymentListener = null
                    }
                } else {
                    // report the cancellation to the parent
                    currentPaymentListener?.paymentCanceled()
                    currentPaymentListener = null
                }
            }
            is RequestResult.Failed -> {
                currentPaymentListener?.paymentFailed()
                currentPaymentListener = null
            }
        }

        // clear the value so we don't try to handle the result twice.
        purchaseResultLiveData.postValue(null)
    }

    open fun clearPurchases() {
        // setValue runs synchronously, so this must be called on the main thread.
        purchasesLiveData.value = null
    }

}
