package tv.vhx.api.analytics

/**
 * Generates the ID for anonymous users
 */
internal object AnonymousUserIdProvider: () -> String {
    /**
     * Each call reads AnalyticsClient.deviceId, so a deviceId of "abc" gives "anonymous-abc".
     */
    override fun invoke(): String = "anonymous-${AnalyticsClient.deviceId}"
}
