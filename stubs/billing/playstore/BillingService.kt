// Stand-in for the device's Play Store billing service (the Play Store is part of the device, not of the app).
package playstore

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * The Binder that com.android.billingclient:billing 4.0.0 binds to (action [BIND], package [PACKAGE]), answering
 * the transactions that the app's calls lead to: billing supported, the details of the subscriptions asked for,
 * the subscriptions owned (none at first), and a buy intent, whose purchase screen ([PurchaseActivity]) answers
 * unpaid, the user having cancelled. Only a test's own call, [payNextPurchase], makes the next purchase answer
 * paid, with a purchase record that the store then owns.
 */
class BillingService(private val context: Context) : Binder() {

    class Product(val id: String, val title: String, val price: String, val priceMicros: Long, val period: String)

    /** The store's subscriptions, under the ids that the brand's resources name (monthly_id, yearly_id). */
    val products = listOf(
        Product("karaokecloud_monthly", "Monthly", "$4.99", 4_990_000, "P1M"),
        Product("karaokecloud_yearly", "Yearly", "$49.99", 49_990_000, "P1Y")
    )

    private val owned = mutableListOf<JSONObject>()
    @Volatile private var payNext = false

    /** For a test: the next purchase is paid. */
    fun payNextPurchase() {
        payNext = true
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code !in listOf(IS_BILLING_SUPPORTED, GET_BUY_INTENT_EXTRA_PARAMS, GET_PURCHASES_EXTRA_PARAMS, GET_SKU_DETAILS_EXTRA_PARAMS)) {
            return super.onTransact(code, data, reply, flags)
        }
        data.enforceInterface(DESCRIPTOR)
        val apiVersion = data.readInt()
        data.readString() // the calling package
        reply!!.writeNoException()
        when (code) {
            IS_BILLING_SUPPORTED -> reply.writeInt(if (apiVersion <= MAX_API_VERSION && data.readString() in listOf(SUBS, INAPP)) OK else BILLING_UNAVAILABLE)
            GET_SKU_DETAILS_EXTRA_PARAMS -> {
                val type = data.readString()
                val ids = data.readBundleOrNull()?.getStringArrayList("ITEM_ID_LIST").orEmpty()
                val details = products.filter { type == SUBS && it.id in ids }.map {
                    JSONObject().put("productId", it.id).put("type", SUBS).put("title", it.title).put("description", it.title)
                        .put("price", it.price).put("price_amount_micros", it.priceMicros).put("price_currency_code", "USD")
                        .put("subscriptionPeriod", it.period).toString()
                }
                reply.writeResult(Bundle().apply { putInt(RESPONSE_CODE, OK); putStringArrayList("DETAILS_LIST", ArrayList(details)) })
            }
            GET_PURCHASES_EXTRA_PARAMS -> {
                val type = data.readString()
                val purchases = synchronized(owned) { owned.filter { type == SUBS } }
                reply.writeResult(Bundle().apply {
                    putInt(RESPONSE_CODE, OK)
                    putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(purchases.map { it.getString("productId") }))
                    putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(purchases.map { it.toString() }))
                    putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(purchases.map { "" }))
                })
            }
            GET_BUY_INTENT_EXTRA_PARAMS -> {
                val id = data.readString()
                val type = data.readString()
                reply.writeResult(Bundle().apply {
                    when {
                        type != SUBS || products.none { it.id == id } -> putInt(RESPONSE_CODE, ITEM_UNAVAILABLE)
                        synchronized(owned) { owned.any { it.getString("productId") == id } } -> putInt(RESPONSE_CODE, ITEM_ALREADY_OWNED)
                        else -> {
                            putInt(RESPONSE_CODE, OK)
                            val screen = Intent().setComponent(ComponentName(PACKAGE, PurchaseActivity::class.java.name)).putExtra("productId", id)
                            putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                        }
                    }
                })
            }
        }
        return true
    }

    /** The purchase screen's answer for [id]: unpaid (the user cancelled), or paid once a test has asked for it. */
    fun purchase(id: String): Pair<Int, Intent> {
        if (!payNext) return Activity.RESULT_CANCELED to Intent().putExtra(RESPONSE_CODE, USER_CANCELED)
        payNext = false
        val record = JSONObject().put("orderId", "GPA.${owned.size + 1}").put("packageName", context.packageName).put("productId", id)
            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", UUID.randomUUID().toString())
            .put("autoRenewing", true).put("acknowledged", false)
        synchronized(owned) { owned.add(record) }
        return Activity.RESULT_OK to Intent().putExtra(RESPONSE_CODE, OK).putExtra("INAPP_PURCHASE_DATA", record.toString()).putExtra("INAPP_DATA_SIGNATURE", "")
    }

    private fun Parcel.readBundleOrNull(): Bundle? = if (readInt() != 0) Bundle.CREATOR.createFromParcel(this) else null

    private fun Parcel.writeResult(bundle: Bundle) {
        writeInt(1)
        bundle.writeToParcel(this, 0)
    }

    companion object {
        const val BIND = "com.android.vending.billing.InAppBillingService.BIND"
        const val PACKAGE = "com.android.vending"
        private const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"
        private const val IS_BILLING_SUPPORTED = 1
        private const val GET_BUY_INTENT_EXTRA_PARAMS = 8
        private const val GET_PURCHASES_EXTRA_PARAMS = 11
        private const val GET_SKU_DETAILS_EXTRA_PARAMS = 901
        private const val MAX_API_VERSION = 16
        private const val SUBS = "subs"
        private const val INAPP = "inapp"
        private const val RESPONSE_CODE = "RESPONSE_CODE"
        private const val OK = 0
        private const val USER_CANCELED = 1
        private const val BILLING_UNAVAILABLE = 3
        private const val ITEM_UNAVAILABLE = 4
        private const val ITEM_ALREADY_OWNED = 7

        /** The service the device has now, which its purchase screen answers for. */
        lateinit var current: BillingService

        /** Puts a new service on the device, found and bound as the system finds and binds the Play Store's. */
        fun install(app: Application): BillingService {
            current = BillingService(app)
            val component = ComponentName(PACKAGE, BillingService::class.java.name)
            shadowOf(app.packageManager).addServiceIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter(BIND))
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(BIND).setPackage(PACKAGE).setComponent(component), component, current)
            return current
        }
    }
}

/** The Play Store's purchase screen: gives the service's answer for the product at once, as its result. */
class PurchaseActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (resultCode, data) = BillingService.current.purchase(intent.getStringExtra("productId").orEmpty())
        setResult(resultCode, data)
        finish()
    }
}
