package tv.vhx.api.models.subscription

/**
 * Private to this file, so only code in SubscriptionModels.kt can read it.
 */
private const val PASSWORD_MINIMUM_LENGTH = 6
