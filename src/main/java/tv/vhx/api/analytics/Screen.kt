/*
 * Names the app screens that analytics events are attributed to, each with the string sent as its
 * value.
 */
package tv.vhx.api.analytics

/**
 * The values aren't unique, so looking up a constant by its value can't tell every pair apart.
 */
enum class Screen(val value: String) {
    ACCOUNT_CREATION("account_creation"),
    ACTIVATION("activation"),
    BROWSE("browse"),
    COLLECTION_DETAIL("collection"),
    CONTACT_FORM("contact"),
    CONTINUE_WATCHING("continue_watching"),
    KNOWLEDGE_BASE("help"),
    LIBRARY("library"),
    LOGIN("login"),
    /**
     * Shares "login" with LOGIN, so both screens report the same value.
     */
    LOGIN_EMAIL_INPUT("login"),
    LOGIN_EMAIL_SENT("login_email_sent"),
    LOGIN_SUCCESSFUL("login_successful"),
    MY_LIST("my_list"),
    NONE(""),
    OFFLINE_VIDEOS("my_offline_videos"),
    PURCHASES("my_purchases"),
    PLAN_SELECTION("plan_selection"),
    PRIVACY_POLICY("privacy_policy"),
    RENEWAL_GATE("renewal_gate"),
    RETRY_REGISTRATION("retry_registration"),
    ROADBLOCK("roadblock"),
    SEARCH("search"),
    SERIES("series"),
    SETTINGS("settings"),
    SETTINGS_MANAGE_SUBSCRIPTION("settings_manage_subscription"),
    SETTINGS_PLAYBACK("settings_playback"),
    TERM_OF_SERVICE("terms_of_service"),
    UNAVAILABLE_GEOBLOCKED("unavailable_geoblocked"),
    VIDEO_DETAIL("video"),
    WELCOME_GATE("welcome_gate"),
    LEGAL_POLICIES_LINKS("legal_policies_links"),
    METADATA_SEARCH("metadata_search");

    /**
     * Returning value makes string templates and concatenation give the wire name rather than the
     * constant name.
     */
    override fun toString(): String = value
}
