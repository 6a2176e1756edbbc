/*
 * Shows one category on a TV screen by reading an item id and purchase flag from its arguments,
 * asking a shared view model to load that item and placing a grid child fragment in the layout's
 * container. It watches the view model's network state to lay a translucent error overlay over the
 * grid on failure, with a retry that reloads the same item, and removes that overlay on success.
 * On resume it sends a screen analytics event chosen by the id. The view model is scoped to this
 * fragment, so the grid child gets the same instance by asking for it with its parent fragment.
 */
package tv.vhx.tv.category

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.tv.TvErrorFragment
import tv.vhx.tvod.PurchaseManager
import tv.vhx.util.NetworkState
import tv.vhx.watching.ResumeManager

class TvCategoryFragment: Fragment() {

    companion object {
        private const val ITEM_ID_EXTRA = "itemId"
        private const val IS_PURCHASE = "isPurchase"

        /**
         * Instances should be built here; without these arguments readArgs falls back to id 0 and
         * false.
         */
        fun newInstance(itemId: Long, isPurchase: Boolean): TvCategoryFragment {
            val args = Bundle()
            args.putLong(ITEM_ID_EXTRA, itemId)
            args.putBoolean(IS_PURCHASE, isPurchase)

            val fragment = TvCategoryFragment()
            fragment.arguments = args

            return fragment
        }
    }

    private lateinit var model: TvCategoryViewModel
    private val gridFragment: TvCategoryGridFragment by lazy { TvCategoryGridFragment() }

    private var itemId: Long = 0
    private var isPurchase: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before loadItem so the request uses the argument values rather than the field
        // defaults.
        readArgs()

        model = ViewModelProviders.of(this).get(TvCategoryViewModel::class.java)
        model.loadItem(itemId, isPurchase)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_tv_empty, container, false)

        // The lazy grid instance is reused each time the view is recreated, and replace puts it
        // back in the container of the newly inflated layout.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, gridFragment)
            .commit()

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        model.networkState.observe(viewLifecycleOwner, object : Observer<NetworkState>{
            override fun onChanged(state: NetworkState?) {
                when (state?.status) {
                    NetworkState.Status.SUCCESS -> {
                        val fragmentManager = childFragmentManager
                        val errorFragment = fragmentManager.fragments.find { return@find it is TvErrorFragment }
                        if (errorFragment != null) {
                            // Remove the error fragment.
                            fragmentManager.beginTransaction().remove(errorFragment).commit()
                        }
                    }

                    NetworkState.Status.FAILED -> {
                        val fragmentManager = childFragmentManager
                        // A failure while an overlay is already shown updates that overlay instead
                        // of adding a second one over the grid.
                        var errorFragment = fragmentManager.fragments.find { return@find it is TvErrorFragment } as? TvErrorFragment

                        // If there is an error fragment, just update the retry action.
                        errorFragment?.let {
                            it.stopLoading()
                            it.setRetryAction { model.loadItem(itemId, isPurchase) }
                        }

                        // If there is no error fragment, create one.
                        if (errorFragment == null) {
                            errorFragment = TvErrorFragment.newInstance { model.loadItem(itemId, isPurchase) }
                            errorFragment.useWhiteIconAndText()
                            errorFragment.setBackgroundColor(ContextCompat.getColor(view.context, R.color.black))
                            // 255 × 0.7 = 178.5, truncated to 178, so the black background is
                            // about 70% opaque.
                            errorFragment.setBackgroundAlpha((255.toFloat() * 0.7f).toInt())
                            errorFragment.preventFocusEscape()

                            // Attach it to the fragmentManager.
                            fragmentManager.beginTransaction()
                                .add(R.id.fragment_container, errorFragment)
                                .commit()
                        }
                    }
                    else -> {}
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // When the view is missing or not visible the local id is null, so none of the special ids
        // match and the else branch still runs with this.itemId.
        val itemId = this.itemId.takeIf { view?.visibility == View.VISIBLE }
        when (itemId) {
            ResumeManager.RESUME_COLLECTION_FAKE_ID -> AnalyticsClient.sendScreenEvent(Screen.CONTINUE_WATCHING)
            MyListManager.MY_LIST_COLLECTION_FAKE_ID -> AnalyticsClient.sendScreenEvent(Screen.MY_LIST)
            PurchaseManager.PURCHASE_COLLECTION_FAKE_ID -> AnalyticsClient.sendScreenEvent(Screen.PURCHASES)
            else -> {
                // Ids of 0 or below, such as the default 0 when no argument was given, are sent as
                // null.
                AnalyticsClient.sendScreenEvent(Screen.COLLECTION_DETAIL,
                    if (this.itemId > 0) this.itemId else null)
            }
        }
    }

    private fun readArgs() {
        // With no arguments at all, both fields fall back to 0 and false.
        this.itemId = arguments?.getLong(ITEM_ID_EXTRA, 0) ?: 0
        this.isPurchase = arguments?.getBoolean(IS_PURCHASE, false) ?: false
    }

}
