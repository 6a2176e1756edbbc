package tv.vhx

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient

/**
 * Counts the work the app has in flight, screens' loads and the API clients' calls, so that UI
 * tests can wait until it is idle.
 */
object EspressoIdlingResource {

    private val counter = AtomicInteger()
    private val httpClients = ConcurrentHashMap<String, OkHttpClient>()

    fun registerHttpClient(key: String, client: OkHttpClient) {
        httpClients[key] = client
    }

    fun increment(tag: String = "") {
        counter.incrementAndGet()
    }

    fun decrement(tag: String = "") {
        counter.updateAndGet { if (it > 0) it - 1 else 0 }
    }

    val isIdle: Boolean
        get() = counter.get() == 0 && httpClients.values.all { it.dispatcher().runningCallsCount() == 0 }
}
