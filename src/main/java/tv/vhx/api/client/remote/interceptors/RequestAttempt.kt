package tv.vhx.api.client.remote.interceptors

/**
 * The attempts RetryInterceptor makes at a request, in order; delay is the time in ms waited
 * before each one.
 */
enum class RequestAttempt(val delay: Long) {
    FIRST(0L),
    SECOND(1000L),
    THIRD(3000L)
}
