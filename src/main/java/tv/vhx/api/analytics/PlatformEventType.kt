/*
 * Lists the platform event kinds with the wire name each one is sent under. A kind can also carry
 * a fixed screen it is always reported from, and that screen can differ between logged-out and
 * logged-in users.
 */
package tv.vhx.api.analytics

/**
 * Both screens default to null, so a constant given only one screen has it only when the user is
 * logged out.
 */
enum class PlatformEventType(val value: String, private val fixedScreenWhenLoggedOut: Screen? = null, private val fixedScreenWhenLoggedIn: Screen? = null) {
    INSTALL("install", Screen.NONE),
    SCREEN("view", ), // no fixed screen
    BROWSE("browse", Screen.WELCOME_GATE),
    SIGN_UP("signup"), // no fixed screen
    SIGN_UP_STARTED("signupstarted", Screen.ACCOUNT_CREATION),
    SIGN_IN("signin"), // no fixed screen
    SUBSCRIBE_TAPPED("subscribetapped", Screen.PLAN_SELECTION, Screen.RENEWAL_GATE),
    PURCHASE_STARTED("purchasestarted", Screen.ACCOUNT_CREATION, Screen.RENEWAL_GATE),
    CONVERSION("conversion", Screen.ACCOUNT_CREATION, Screen.RENEWAL_GATE),
    ACCOUNT_CREATED("accountcreated", null, Screen.LOGIN_SUCCESSFUL),
    REGISTRATION_COMPLETED("register", null, Screen.LOGIN_SUCCESSFUL),
    AUTHENTICATION("authentication", null, Screen.LOGIN_SUCCESSFUL),
    ADD_MY_LIST("addwatchlist"), // no fixed screen
    RM_MY_LIST("removewatchlist"), // no fixed screen
    NOTIFICATION_PROMPT_TRIGGERED("notification_prompt_triggered", Screen.BROWSE, Screen.BROWSE),
    NOTIFICATION_PROMPT_CLOSED("notification_prompt_closed", Screen.BROWSE, Screen.BROWSE),
    NOTIFICATION_PROMPT_ACCEPTED("notification_prompt_accepted", Screen.BROWSE, Screen.BROWSE),
    COMMUNICATIONS_CONFIRMATION_VIEW("communications_confirmation_view", Screen.ACCOUNT_CREATION),
    COMMUNICATIONS_CONFIRMATION_OPT_OUT("communications_confirmation_opt_out", Screen.ACCOUNT_CREATION),
    EXTRA_VIEWED("extraviewed"), // no fixed screen

    VIDEO_DOWNLOAD_STARTED("videodownloadstarted", null, Screen.OFFLINE_VIDEOS),
    VIDEO_DOWNLOAD_COMPLETED("videodownloadcompleted", null, Screen.OFFLINE_VIDEOS),

    VIDEO_COMMENT("video_comment", null, Screen.VIDEO_DETAIL),
    ;

    /**
     * Picks the screen for the given login state, and null means no screen is fixed. For example,
     * SUBSCRIBE_TAPPED gives PLAN_SELECTION when logged out and RENEWAL_GATE when logged in, while
     * ACCOUNT_CREATED gives null when logged out.
     */
    fun fixedScreen(isLoggedIn: Boolean): Screen? {
        return if (isLoggedIn) fixedScreenWhenLoggedIn
               else fixedScreenWhenLoggedOut
    }
}
