package tv.vhx.util

/**
 * Implemented by screens that change with sign-in or sign-out; HomeActivity tells them.
 */
interface AuthenticationObserver {
    fun onAuthenticateStateChanged(isAuthenticated: Boolean)
}
