/*
 * Describes each setting as a name plus a pair of read and write functions, so a card always shows
 * the value stored now rather than a copy. The companion holds fixed settings backed by the app's
 * stored preferences and by Branded values. of() turns a category into plain on/off cards; for the
 * failed-subscription category, each possible reason becomes its own card that reads true only
 * while it is the stored reason.
 */
package tv.vhx.tv.home.settings

import tv.vhx.VHXApplication
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.util.Branded

/**
 * A setting shown as a card on the TV settings screens: its name and its stored value. A list setting's
 * choices are shown on their own screen, by its [ListPreference.category].
 */
sealed class Preference<T>(val name: String, private val read: () -> T, private val write: (T) -> Unit) {

    /**
     * Calls read on every call, so a redraw picks up changes made through any other setting that
     * writes the same store.
     */
    fun getValue(): T = read()

    fun setValue(value: T) = write(value)

    class BooleanPreference(name: String, read: () -> Boolean, write: (Boolean) -> Unit) : Preference<Boolean>(name, read, write)

    class ListPreference(name: String, val category: Category, read: () -> String, write: (String) -> Unit) : Preference<String>(name, read, write)

    enum class Category { PLAYBACK, FAIL_SUBSCRIPTION }

    companion object {
        /**
         * A getter, so VHXApplication.preferences is fetched on each access rather than captured
         * when the companion is first loaded.
         */
        private val preferences get() = VHXApplication.preferences

        val signInOnly = BooleanPreference("Sign in only", { Branded.signInOnly }, { preferences.forceIsSignInOnly(it) })
        val hasPassword = BooleanPreference("Has password", { Branded.hasPassword }, { preferences.forceHasPassword(it) })
        val enableAnalytics = BooleanPreference("Enable analytics", { Branded.enableAnalyticsTools }, { preferences.forceEnableAnalytics(it) })
        /**
         * Reads true only while the stored access token equals INVALID_TOKEN; writing false does
         * nothing, and writing true calls invalidateTokens().
         */
        val invalidateToken = BooleanPreference("Invalidate token", { preferences.privateOAuthToken?.accessToken == INVALID_TOKEN }, { if (it) preferences.invalidateTokens() })
        /**
         * A missing stored reason reads as the blank reason, which of() labels "None".
         */
        val failSubscription = ListPreference("Fail subscription", Category.FAIL_SUBSCRIPTION, { preferences.failSubscription ?: "" }, { preferences.setFailSubscription(it) })
        val hideWelcomeGate = BooleanPreference("Hide welcome gate", { Branded.hideWelcomeGate }, { preferences.forceHideWelcomeGate(it) })
        val signUpEvenWithSubscription = BooleanPreference("Sign up even with subscription", { preferences.signUpEvenWithSubscription }, { preferences.setSignUpEvenWithSubscription(it) })
        private val loopVideos = BooleanPreference("Loop videos", { preferences.loopVideos }, { preferences.loopVideos = it })

        private const val INVALID_TOKEN = "invalid_access_token"

        /** A category's settings; a list setting's choices come as one on/off setting each. */
        fun of(category: Category): List<BooleanPreference> = when (category) {
            Category.PLAYBACK -> listOf(loopVideos)
            // The choices are the blank reason followed by each PurchaseResult name. Turning a
            // choice on stores its name, so the previously stored choice then reads false; turning
            // a choice off writes nothing.
            Category.FAIL_SUBSCRIPTION -> (listOf("") + SubscriptionManager.PurchaseResult.values().map { it.name }).map { reason ->
                BooleanPreference(reason.ifEmpty { "None" }, { failSubscription.getValue() == reason }, { if (it) failSubscription.setValue(reason) })
            }
        }
    }
}
