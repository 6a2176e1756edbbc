/*
 * Shows the TV library inside a Leanback browse screen by swapping child fragments in one
 * container: a rows list, an empty placeholder or an error view. Refreshes of the activity-scoped
 * view model come on resume, on retry, on return and on sign-in. Network state adds or removes the
 * error view, while list-fetch callbacks choose the child to show and hide the loading overlay.
 * The host is notified only after every observer is registered.
 */
package tv.vhx.tv.home.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.leanback.app.BrowseSupportFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.removeErrorFragment
import tv.vhx.extension.showErrorFragment
import tv.vhx.tv.home.NoScaleMainFragmentAdapter
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.util.NetworkState

class TvLibraryFragment : Fragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

	/**
	 * Assigned in onCreate, so any access before that throws.
	 */
	private lateinit var rowsFragment: TvLibraryRowsFragment
	private val fragmentAdapter by lazy {
		NoScaleMainFragmentAdapter(this)
	}
	/**
	 * Lazy keeps one instance, so the isAdded checks test the same object that was committed.
	 */
	private val emptyFragment by lazy {
		TvLibraryEmptyFragment()
	}

	/**
	 * Scoped to the activity, so the model outlives this fragment's view.
	 */
	internal val model: TvLibraryViewModel by activityViewModels()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		rowsFragment = TvLibraryRowsFragment()
	}

	override fun onResume() {
		super.onResume()
		model.refresh()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.fragment_tv_library, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		model.networkState.observe(viewLifecycleOwner) { networkState ->
			when (networkState?.status) {
				NetworkState.Status.SUCCESS -> {
					removeErrorFragment(rowsFragment)
				}
				NetworkState.Status.FAILED -> {
					// Retrying refreshes the model, which then emits a new network state.
					showErrorFragment(R.id.library_container, retryAction = { model.refresh() })
				}
				else -> {}
			}
		}

		(activity as? TvHomeActivity)?.authenticationLiveData?.observe(viewLifecycleOwner) { authenticated ->
			if (authenticated && emptyFragment.isAdded) {
				// Only acts while the placeholder is showing; the overlay stays visible until a
				// list callback picks a fragment.
				removeEmptyFragment()
				requireView().findViewById<View>(R.id.loadingOverlay)?.visibility = View.VISIBLE
				model.refresh()
			}
		}

		model.observeListsFetched(viewLifecycleOwner) { dynamicListContentLoaded ->
			val fragment: Fragment? = when {
				// Example: signed in and lists empty with dynamic content not loaded gives a
				// refetch; once loaded and still empty, the placeholder is shown.
				!VHXApplication.preferences.isLoggedIn -> emptyFragment
				!model.isEmpty() -> rowsFragment
				// Lists are empty and dynamic content isn't loaded yet: show loading and fetch again
				!dynamicListContentLoaded -> {
					removeEmptyFragment()
					requireView().findViewById<View>(R.id.loadingOverlay)?.visibility = View.VISIBLE
					model.refresh()
					null
				}
				else -> emptyFragment
			}
			// Replacing only when the chosen fragment isn't already added keeps repeated list
			// emissions from recommitting it. The overlay is hidden whenever a fragment is chosen, so
			// the refetch branch (null) leaves it showing.
			fragment?.takeIf { !it.isAdded }?.let {
				childFragmentManager.beginTransaction()
					.replace(R.id.library_container, it)
					.commit()
			}
			fragment?.let { requireView().findViewById<View>(R.id.loadingOverlay)?.visibility = View.INVISIBLE }
		}

		// Called last so the browse host sees the view after observers are in place.
		fragmentAdapter.fragmentHost.notifyViewCreated(fragmentAdapter)
	}

	override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
		return fragmentAdapter
	}

	private fun removeEmptyFragment() {
		if (emptyFragment.isAdded) {
			childFragmentManager.beginTransaction()
				.remove(emptyFragment)
				.commit()
		}
	}

	fun onReturn() {
		emptyFragment.refresh()
		model.refresh()
	}
}
