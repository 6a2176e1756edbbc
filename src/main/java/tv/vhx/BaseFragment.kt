package tv.vhx

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.Fragment
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.home.HomeActivity

// The BaseFragment is a convenience class to easily add fragments to the HomeActivity
abstract class BaseFragment: Fragment() {
    companion object {
        const val SHARED_ELEMENT_NAME = "transition_name"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after the fragment is attached, so activity is set; fails fast because
        // homeActivity, visibleFragmentBehind and the toolbar handling all expect a HomeActivity
        // parent.
        checkActivityClass()
    }

    override fun onResume() {
        super.onResume()
        activity?.window?.setSoftInputMode(overrideWindowSoftInputMode())

        // The screen event is sent only while the view is visible; a hidden fragment reports its
        // screen through onEnteredForeground when it is shown again.
        screen?.takeIf {
            view?.visibility == View.VISIBLE
        }?.let {
            AnalyticsClient.sendScreenEvent(it)
        }
    }

    // Inflates the fragment_base layout and places the fragment's own layout inside it.
    open fun inflate(inflater: LayoutInflater?, layoutId: Int, container: ViewGroup?): View? {
        val baseFragmentView = inflater?.inflate(R.layout.fragment_base, container, false)
        val fragmentView = inflater?.inflate(layoutId, container, false)
        if(fragmentView != null && baseFragmentView is ViewGroup){
            baseFragmentView.addView(fragmentView)
        }
        // Returns the base layout even when the fragment's layout could not be inflated, and
        // returns null only when the inflater is null.
        return baseFragmentView
    }

    fun <T : View> findViewById(viewId: Int): T? {
        return view?.findViewById<T>(viewId)
    }

    val homeActivity: HomeActivity? get() {
        return activity as? HomeActivity
    }

    private val isVisibleOnHome get() : Boolean {
        return homeActivity?.isFragmentVisible(this) ?: false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Short-circuits, so a fragment that is not visible on the HomeActivity, or has no
        // HomeActivity, returns false without calling onToolbarOptionsItemSelected.
        return isVisibleOnHome && onToolbarOptionsItemSelected(item)
    }

    /**
     * Called from onOptionsItemSelected only while this fragment is visible on the HomeActivity.
     */
    open fun onToolbarOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    val visibleFragmentBehind : Fragment? get() {
        return homeActivity?.findFragmentBehind(this)
    }

    /**
     * We use that method when a user decides to go back on its stack, like hitting the back
     * button to pop the fragmentManager back stack.
     * @return true if your fragment handles the back pressed and does what's needed.  false to let
     * the superclass handles is.
     */
    abstract fun onBackPressed(): Boolean

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            onEnteredBackground()
        } else if (!hidden) {
            onEnteredForeground()
        }
    }

    private fun checkActivityClass() {
        if (activity !is HomeActivity) {
            throw UnsupportedOperationException("The parent activity of a BaseFragment should be a HomeActivity")
        }
    }

    /**
     * This method is called every time this screen shows up again after being hidden.
     */
    open fun onEnteredForeground() {
        screen?.let {
            AnalyticsClient.sendScreenEvent(it)
        }
    }

    protected open val screen : Screen? get() = null

    /**
     * This method is called every time this screen is hidden.
     */
    open fun onEnteredBackground() {
    }

    open fun onTabBarHeightChanged() {
    }

    open fun overrideWindowSoftInputMode():Int{
        // Applied to the window on every onResume, so an override takes effect each time this
        // fragment resumes.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
    }
}
