package tv.vhx.inapp

/**
 * Hears how a store purchase started by SubscriptionHandler.buy ended.
 */
interface PaymentListener {
    fun paymentCompleted()
    fun paymentCanceled()
    fun paymentFailed()
}
