package tv.vhx.api.subscription

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import tv.vhx.VHXApplication
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionClient.RequestResult

/**
 * Polls a magic-link login's status URL until the server hands out the customer's token, which is
 * then stored. The callback gets true then, or false once the link is given up on; after cancel
 * it gets nothing and onCancelled runs instead. Both run on the main thread.
 */
class AuthenticationStatusThread(
    private val manager: SubscriptionManager,
    private val user: SubscriptionUser,
    private val statusURI: String,
    private val callback: (Boolean) -> Unit
) : Thread("AuthenticationStatus") {

    private var finished = false
    private var onCancelled: (() -> Unit)? = null

    override fun run() {
        var success: Boolean? = null
        var attempts = 0
        try {
            while (success == null && synchronized(this) { onCancelled == null }) {
                sleep(POLL_INTERVAL_MS)
                val answered = CountDownLatch(1)
                manager.checkAuthenticationStatus(user, statusURI) { result ->
                    (result as? RequestResult.Success)?.value?.let { token ->
                        synchronized(this@AuthenticationStatusThread) {
                            if (onCancelled == null) {
                                finished = true
                                VHXApplication.preferences.userEmail = user.email
                                VHXApplication.preferences.privateOAuthToken = token
                                success = true
                            }
                        }
                    }
                    answered.countDown()
                }
                answered.await()
                if (success == null && ++attempts >= MAX_ATTEMPTS) success = false
            }
        } catch (e: InterruptedException) {
            // cancelled
        }
        val cancelled = synchronized(this) {
            finished = true
            onCancelled
        }
        Handler(Looper.getMainLooper()).post { cancelled?.invoke() ?: callback(success == true) }
    }

    /**
     * Stops the polling; onCancelled runs once it has stopped, or at once if it already had.
     */
    fun cancel(onCancelled: () -> Unit) {
        val done = synchronized(this) {
            if (!finished) this.onCancelled = onCancelled
            finished
        }
        if (done) onCancelled() else interrupt()
    }

    companion object {
        private const val POLL_INTERVAL_MS = 5000L
        // A link not used within 15 minutes is given up on
        private const val MAX_ATTEMPTS = 180
    }
}
