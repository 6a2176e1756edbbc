package tv.vhx.api.client

/**
 * Keeps one client per key, creating it on first use.
 */
class ApiClientCache<T> {

    private val clients = HashMap<Long, T>()

    @Synchronized
    fun get(key: Long, create: () -> T): T = clients.getOrPut(key, create)
}
