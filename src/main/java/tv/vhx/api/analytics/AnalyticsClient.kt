package tv.vhx.api.analytics

// 0.05 = 5 / 100:  5%
private const val RATE_LIMITING_PERCENT: Double = 0.05
// 30 minutes
private const val SESSION_INACTIVITY_LIMIT_IN_MINUTES: Long = 30L
