/*
 * Runs the TV search screen: a Leanback rows fragment that lists results from an activity-scoped
 * view model's adapter under a search bar with optional voice input. The adapter's search state
 * drives the loading spinner, the search bar's visibility and an error overlay with retry. A
 * submitted query goes to the view model, which rebuilds its data sources and refreshes. A speech
 * recognizer is created on resume and destroyed on pause, and the audio permission result either
 * restarts voice input or opens a dialog. onKeyDown moves D-pad focus between the bar's controls
 * and the result rows, and scrolling the rows slides the bar and title upward.
 */
package tv.vhx.tv.home.search

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SearchBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.extension.children
import tv.vhx.extension.inflate
import tv.vhx.extension.removeErrorFragment
import tv.vhx.extension.setMargins
import tv.vhx.extension.showErrorFragment
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.search.TvSearchAdapter.SearchState
import tv.vhx.tv.home.search.ui.SearchFrameLayout
import tv.vhx.tv.home.search.ui.TvSearchBar
import tv.vhx.util.Branded
import tv.vhx.util.SwitchAPIEndpointEmailChecker

/**
 * Acts as its own search bar listener and permission listener, so query submits and audio
 * permission requests from the bar land in this class.
 */
class TvSearchFragment : RowsSupportFragment(), SearchBar.SearchBarPermissionListener, SearchBar.SearchBarListener {

    /**
     * Taken from the activity's view model store, so the adapter, its search state and the last
     * query outlive this fragment's view and instance.
     */
    private lateinit var model: TvSearchViewModel

    private var spinner: View? = null
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Vertical offset shared by the search bar and title, built from scroll deltas and reapplied
     * when the view is rebuilt.
     */
    private var searchBarTranslationY = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let { activity ->
            // Rebind the rows whenever the authentication state changes
            (activity as? TvHomeActivity)?.authenticationLiveData?.observe(this@TvSearchFragment, Observer<Boolean> {
                // Rebinds every row so presenters can redraw for the new sign-in state; with 3
                // rows this notifies range 0 to 2.
                adapter?.let {
                    it.notifyItemRangeChanged(0, it.size())
                }
            })

            model = ViewModelProviders.of(activity).get(TvSearchViewModel::class.java)
        }
        // Using the view model's adapter means results already loaded are shown again without a
        // new request when the fragment is recreated.
        adapter = model.adapter

        onItemViewClickedListener = ItemViewClickedListener()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tv_search, container, false)

        (view.findViewById<ViewGroup?>(R.id.resultsContainer))?.let {
            // The rows list built by the superclass goes inside resultsContainer, and the spinner
            // is added after it so it is drawn above the rows.
            it.addView(super.onCreateView(inflater, container, savedInstanceState))

            spinner = it.inflate(R.layout.loading_overlay, false).apply {
                // Bottom margin is four times the margin_32dp dimension.
                setMargins(null, null, null, resources.getDimensionPixelSize(R.dimen.margin_32dp) * 4)
                // Starts from the current state, so a search still running when the view is
                // rebuilt keeps its spinner visible.
                visibility = when (model.adapter.searchState.value) {
                    SearchState.SEARCHING -> View.VISIBLE
                    else -> View.INVISIBLE
                }
            }
            it.addView(spinner)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bound to viewLifecycleOwner so the observer goes away with the view and is added again
        // on the next onViewCreated.
        model.adapter.searchState.observe(viewLifecycleOwner, Observer { searchState ->
            searchState?.let {
                when (searchState) {
                    SearchState.ERROR -> {
                        spinner?.visibility = View.INVISIBLE
                        // The bar is hidden while the error fragment fills errorContainer; retry
                        // refreshes with the data sources already set up.
                        setSearchBarVisible(false)

                        showErrorFragment(R.id.errorContainer, retryAction = {
                            model.refresh()
                        })
                    }
                    SearchState.SEARCHING -> {
                        setSearchBarVisible(true)
                        spinner?.visibility = View.VISIBLE
                    }
                    SearchState.NO_RESULTS,
                    SearchState.RESULTS -> {
                        setSearchBarVisible(true)
                        spinner?.visibility = View.INVISIBLE
                        // Clears any earlier error overlay once a search ends with results or with
                        // none.
                        removeErrorFragment(null)
                    }
                }
            }
        })

        // Position the search box where it left off.
        searchBarTranslationY = if (adapter.size() == 0) 0f else searchBarTranslationY
        // If the adapter is empty the offset was just reset to 0; a stored -240 is kept only when
        // there are rows that could have been scrolled.
        requireView().findViewById<TvSearchBar>(R.id.searchBar).translationY = searchBarTranslationY
        requireView().findViewById<AppCompatTextView>(R.id.searchTitle).translationY = searchBarTranslationY

        setupSearchUi()
        setOnItemViewSelectedListener { itemViewHolder, item, rowViewHolder, row ->
            model.adapter.onItemSelected(itemViewHolder, item, rowViewHolder, row as? ListRow)
        }

        // Tells a hosting browse fragment that this main fragment's view and data are ready;
        // nothing happens when no host is attached.
        mainFragmentAdapter?.fragmentHost?.let {
            it.notifyViewCreated(mainFragmentAdapter)
            it.notifyDataReady(mainFragmentAdapter)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // A null or empty last query means no search has run, so the field is emptied and the
        // frame is told to focus the bar.
        if (model.adapter.lastQuery.isNullOrEmpty()) {
            // Clear the search field when re-entering search
            requireView().findViewById<TvSearchBar>(R.id.searchBar)?.searchField?.text?.clear()
            requireView().findViewById<SearchFrameLayout>(R.id.searchFrame)?.focusSearchBar = true
        }
    }

    override fun onResume() {
        super.onResume()
        // A recognizer is made only when none exists and the bar allows voice search; onPause
        // destroys it, so each resume gets a new one.
        if (speechRecognizer == null) {
            if (requireView().findViewById<TvSearchBar>(R.id.searchBar).allowVoiceSearch) {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
                requireView().findViewById<TvSearchBar>(R.id.searchBar).setSpeechRecognizer(speechRecognizer)
            }
        }
    }

    override fun onPause() {
        // Released before super.onPause while the view still exists, since releaseRecognizer looks
        // up the bar.
        releaseRecognizer()
        super.onPause()
    }

    /**
     * The result arrives in onRequestPermissionsResult, where it is matched by permission name,
     * not by this request code.
     */
    override fun requestAudioPermission() {
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), AUDIO_PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val recAudioIndex = permissions.indexOf(Manifest.permission.RECORD_AUDIO)

        activity?.let {
            if (recAudioIndex >= 0) {
                // getOrNull treats a missing entry, such as an empty result array from an
                // interrupted request, as a denial.
                val isGranted = grantResults.getOrNull(recAudioIndex) == PackageManager.PERMISSION_GRANTED
                // After a denial, a false rationale flag usually means the user chose not to be
                // asked again, which selects the settings dialog below.
                val showRationale = !isGranted && ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.RECORD_AUDIO)

                if (isGranted) {
                    // After 500 ms the speech orb is clicked for the user, starting the voice
                    // input they asked for.
                    requireView().findViewById<TvSearchBar>(R.id.searchBar)?.postDelayed({
                        requireView().findViewById<TvSearchBar>(R.id.searchBar)?.speechOrb?.performClick()
                    }, 500)
                } else if (showRationale) {
                    val message = getString(R.string.search_dialog_record_audio_permission_denied_message_text)
                    TvFullScreenDialog.newInstance("", message)
                            .setupCancelButton(R.string.general_cancel_button)
                            .setupConfirmButton(R.string.general_retry_button) {
                                requestAudioPermission()
                            }
                            .show(it.supportFragmentManager)
                } else {
                    val message = getString(R.string.search_dialog_record_audio_permission_denied_permanently_message_text)
                    TvFullScreenDialog.newInstance("", message)
                            .setupCancelButton(R.string.general_cancel_button)
                            .setupConfirmButton(R.string.search_dialog_record_audio_permission_denied_permanently_settings_button) {
                                context?.let {
                                    val intent = Intent().apply {
                                        action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        // A package URI for the app's own package opens its app
                                        // details page in system settings.
                                        data = Uri.fromParts("package", Branded.appPackage, null)
                                    }
                                    it.startActivity(intent)
                                }
                            }
                            .show(it.supportFragmentManager)
                }
            }
        }
    }

    override fun onSearchQueryChange(query: String?) {
        // Do nothing
    }

    override fun onSearchQuerySubmit(query: String?) {
        // Null queries and a repeat of the last query are ignored, so submitting the same text
        // again does not refetch.
        if (query != null && query != model.adapter.lastQuery) {
            // A non-null result is stored as the API base URL and the user is signed out; such
            // text is never sent as a search.
            val baseUrl = SwitchAPIEndpointEmailChecker.check(query)
            if (baseUrl != null) {
                // Emails are not submitted as a query
                VHXApplication.preferences.baseUrl = baseUrl
                (activity as? TvHomeActivity)?.signOut()
                return
            }
            // Data sources must be set for the new query before refresh, or refresh would reload
            // the old query.
            model.setupSearchDataSources(query)
            model.refresh()
        }
    }

    override fun onKeyboardDismiss(query: String?) {
        // Do nothing
    }

    override fun setAlignment(windowAlignOffsetFromTop: Int) {
        // Do nothing
    }

    override fun setExpand(expand: Boolean) {
        // Do nothing
    }

    /**
     * Returns null, so no rows adapter is offered to a browse host.
     */
    override fun getMainFragmentRowsAdapter(): BrowseSupportFragment.MainFragmentRowsAdapter<*>? {
        return null
    }

    /**
     * INVISIBLE keeps the bar's space in the layout, so the views around it do not move when it is
     * hidden.
     */
    internal fun setSearchBarVisible(visible: Boolean) {
        if (visible) {
            requireView().findViewById<TvSearchBar>(R.id.searchBar).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TvSearchBar>(R.id.searchBar).visibility = View.INVISIBLE
        }
    }

    private fun releaseRecognizer() {
        // The bar's reference is cleared first, so it is never left holding a destroyed
        // recognizer.
        if (null != speechRecognizer) {
            requireView().findViewById<TvSearchBar>(R.id.searchBar).setSpeechRecognizer(null)
            speechRecognizer?.destroy()
            speechRecognizer = null
        }
    }

    private fun setupSearchUi() {
        // Receive query and keyboard events from the search bar.
        requireView().findViewById<TvSearchBar>(R.id.searchBar).setSearchBarListener(this)

        // Inform the search bar that this fragment manages all the audio permissions.
        requireView().findViewById<TvSearchBar>(R.id.searchBar).setPermissionListener(this)

        model.adapter.lastQuery?.let {
            requireView().findViewById<TvSearchBar>(R.id.searchBar).setSearchQuery(it)
        }

        requireView().findViewById<TvSearchBar>(R.id.searchBar).onFocusChanged = { focused ->
            if (focused) {
                // Forces the state of the parent search view so that the views assume the same state.
                requireView().findViewById<SearchFrameLayout>(R.id.searchFrame).focusSearchBar = true
            } else {
                // Only focus moving into the result grid clears the frame's flag; focus going
                // anywhere else leaves it set.
                if (verticalGridView?.hasFocus() == true) {
                    // A result row took the focus, so the search bar is shown as unfocused
                    requireView().findViewById<SearchFrameLayout>(R.id.searchFrame).focusSearchBar = false
                }
            }
        }

        verticalGridView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Scrolling down by 30 px subtracts 30 from the bar's offset, moving it up; there
                // is no bound, and the title copies the new value.
                requireView().findViewById<TvSearchBar>(R.id.searchBar).translationY += -dy
                searchBarTranslationY = requireView().findViewById<TvSearchBar>(R.id.searchBar).translationY
                requireView().findViewById<AppCompatTextView>(R.id.searchTitle).translationY = searchBarTranslationY
            }
        })
    }

    /**
     * Moves the focus between the search bar controls and the result rows for D-pad keys.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean? {
        // true consumes the key and false leaves it to default handling; null can come back when
        // verticalGridView is null.
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (requireView().findViewById<TvSearchBar>(R.id.searchBar).hasFocus()) {
                    // With no results there are no rows to move to, so the key is consumed and
                    // focus stays in the bar.
                    return when (model.adapter.searchState.value) {
                        SearchState.NO_RESULTS -> true
                        else -> verticalGridView?.requestFocus()
                    }
                } else false
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Index 0 (bar or nothing focused) or 1 (first row) sends focus up to the speech
                // orb, or to the text field when there is no orb; a higher index returns false.
                getFocusedRowIndex().takeIf { it <= VIDEOS_ROW }?.let {
                    requireView().findViewById<TvSearchBar>(R.id.searchBar).speechOrb?.requestFocus()
                            ?: requireView().findViewById<TvSearchBar>(R.id.searchBar).searchField.requestFocus()
                } ?: false
            }
            // Right moves focus from the speech orb to the text field; in any other case the key
            // is not consumed.
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                requireView().findViewById<TvSearchBar>(R.id.searchBar).speechOrb?.let {
                    if (it.hasFocus()) {
                        requireView().findViewById<TvSearchBar>(R.id.searchBar).searchField.requestFocus()
                    } else {
                        false
                    }
                } ?: false
            }
            // Left moves focus from the text field back to the speech orb, or returns false when
            // there is no orb.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (requireView().findViewById<TvSearchBar>(R.id.searchBar).searchField.hasFocus()) {
                    requireView().findViewById<TvSearchBar>(R.id.searchBar).speechOrb?.requestFocus() ?: false
                } else {
                    false
                }
            }
            else -> false
        }
    }

    /**
     * The bar is 0 and a focused grid child is its child position plus one; with no focused child,
     * indexOfFirst gives -1, so the result is also 0.
     */
    private fun getFocusedRowIndex(): Int {
        return if (requireView().findViewById<TvSearchBar>(R.id.searchBar).hasFocus()) SEARCH_BAR_ROW else
            verticalGridView.children().indexOfFirst {
                it.hasFocus()
            } + 1
    }

    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
                itemViewHolder: Presenter.ViewHolder, item: Any,
                rowViewHolder: RowPresenter.ViewHolder, row: Row) {
            // Videos open details with the id of the row they were clicked in, collections open
            // without one, and any other item is ignored.
            if (item is Video) {
                (activity as? TvHomeActivity)?.navigateToFragment(
                        TvItemDetailsFragment.newInstance(item, row.id))
            } else if (item is Collection) {
                (activity as? TvHomeActivity)?.navigateToFragment(
                        TvItemDetailsFragment.newInstance(item))
            }
        }
    }

    companion object {
        /**
         * Request code passed with the audio permission request.
         */
        const val AUDIO_PERMISSION_REQUEST_CODE = 0

        /**
         * Focus indices as returned by getFocusedRowIndex, with the search bar before the result
         * rows.
         */
        const val SEARCH_BAR_ROW = 0
        const val VIDEOS_ROW = 1
        const val COLLECTIONS_ROW = 2
    }
}
