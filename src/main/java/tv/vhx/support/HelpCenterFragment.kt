/*
 * Shows a help center article list loaded through an activity-scoped view model, opens an article
 * only after the model caches it, and routes contact requests either to an email chooser or to a
 * support fragment. onViewCreated wires the error and sections observers and then calls
 * loadArticles; tapping a row calls openArticle, which caches the article and then launches the
 * Zendesk article screen. A network error overlay is added to the container on a load error, and
 * its retry button re-runs whichever step failed. The shared articleToOpen field decides both the
 * retry target and what the toolbar back button does, and hideNoNetworkOverlay clears it.
 */
package tv.vhx.support

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.BuildConfig
import tv.vhx.EspressoIdlingResource
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.util.Branded
import tv.vhx.util.connectivity.NetworkErrorView
import tv.vhx.util.download.observeOnce
import zendesk.support.guide.ViewArticleActivity
import java.util.concurrent.TimeUnit

class HelpCenterFragment : Fragment() {

    /**
     * Scoped to the activity's ViewModelStore, so the same model instance is shared with other
     * fragments of that activity and outlives this fragment being replaced.
     */
    private val model: HelpCenterViewModel by createViewModelLazy(
                                                    HelpCenterViewModel::class,
                                                    { requireActivity().viewModelStore },
                                                    factoryProducer = { requireActivity().defaultViewModelProviderFactory }
    )

    /**
     * Non-null while an article is being cached or waiting for a retry; cleared when caching
     * finishes or the overlay is hidden.
     */
    private var articleToOpen: Long? = null

    // Network Error overlay
    private val isShowingNetworkOverlay: Boolean
        get() {
            return errorView != null
        }

    /**
     * The overlay exists exactly while this is non-null, which is what isShowingNetworkOverlay
     * reports.
     */
    private var errorView: NetworkErrorView? = null

    override fun onCreateView(inflater: LayoutInflater,
                               container: ViewGroup?,
                               savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_help_center, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //-- Customize --
        // Back Button
        view.findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener {
            // With no pending article, back leaves the screen; otherwise it only dismisses the
            // overlay and drops the pending article.
            if (articleToOpen == null)
                activity?.onBackPressed()
            else
                hideNoNetworkOverlay()
        }

        // Contact Support Button
        view.findViewById<ImageView>(R.id.contact_support_button)?.apply {
            // One second (1000 ms) of disabled state blocks a double tap from opening support
            // twice.
            val debounceTimeMs = TimeUnit.SECONDS.toMillis(1)
            setOnClickListener {
                it.isEnabled = false
                this.postDelayed({it.isEnabled = true }, debounceTimeMs)
                openContactSupport(it)
            }
        }
        // ------------

        model.loadErrorLiveData.observe(viewLifecycleOwner, Observer {
            // On a load error the overlay is shown, which also stops any retry spinner, and the
            // loading view is hidden.
            showNoNetworkOverlay()
            requireView().findViewById<FrameLayout>(R.id.loadingView)?.visibility = View.GONE
        })

        // The decrement happens only in the sections callback, not in the error observer, so tests
        // stay blocked until sections arrive.
        EspressoIdlingResource.increment()
        model.helpCenterSectionsLiveData.observeOnce(viewLifecycleOwner) { sections ->
            requireView().findViewById<RecyclerView>(R.id.help_center_article_list)?.layoutManager = LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.help_center_article_list)?.adapter = HelpCenterAdapter(sections, this::openArticle)
            requireView().findViewById<FrameLayout>(R.id.loadingView)?.visibility = View.GONE
            hideNoNetworkOverlay()
            EspressoIdlingResource.decrement()
        }

        model.loadArticles()
    }

    override fun onResume() {
        super.onResume()

        // The screen event is sent only when the fragment's view is visible.
        if (view?.visibility == View.VISIBLE)
            AnalyticsClient.sendScreenEvent(Screen.KNOWLEDGE_BASE)
    }

    internal fun openContactSupport(view: View) {
        // When opted out of the contact form, an email chooser opens; otherwise
        // ContactSupportFragment replaces the container and is added to the back stack so back
        // returns here.
        if (Branded.contactFormOptOut) {
            startActivity(openFeedbackEmailIntent())
        } else {
            parentFragmentManager.beginTransaction()
                    .replace(com.zendesk.sdk.R.id.container, ContactSupportFragment())
                    .addToBackStack(HelpCenterFragment::class.java.simpleName)
                    .commit()
        }
    }

    private fun openFeedbackEmailIntent(): Intent {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf(Branded.supportEmail))
            val emailBrand = "${Branded.name} - Android ${BuildConfig.VERSION_NAME}"
            putExtra(Intent.EXTRA_SUBJECT, VHXApplication.res.getString(R.string.settings_contact_support_email_title, emailBrand))
            putExtra(Intent.EXTRA_TEXT, getSupportEmailBody())
        }
        // The chooser gets FLAG_ACTIVITY_NEW_TASK set as its flags.
        return Intent.createChooser(intent, null).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
    }

    private fun getSupportEmailBody(): String {
        // Uppercases only the first letter, e.g. "samsung" becomes "Samsung".
        val manufacturer: String = Build.MANUFACTURER
                .substring(0, 1).toUpperCase() + Build.MANUFACTURER.substring(1)
        // trimMargin removes everything up to each '|', leaving the placeholder message, a
        // separator, brand, device, app version and Android release on separate lines.
        return """|
                  |${VHXApplication.getString(R.string.settings_contact_support_email_placeholder_message)}
                  |- - -
                  |${Branded.name}
                  |$manufacturer ${Build.MODEL}
                  |${BuildConfig.VERSION_NAME}
                  |Android ${Build.VERSION.RELEASE}
                  """.trimMargin()
    }

    internal fun openArticle(articleId: Long) {
        articleToOpen = articleId
        requireView().findViewById<RecyclerView>(R.id.help_center_article_list)?.run {
            // The spinner is skipped while the overlay is up, and its display is posted to the
            // view's queue.
            if (!isShowingNetworkOverlay)
                requireView().findViewById<FrameLayout>(R.id.loadingView).post {
                    requireView().findViewById<FrameLayout>(R.id.loadingView).visibility = View.VISIBLE
                }

            // cachedSuccessfully is not read, so the article screen opens once caching reports any
            // result.
            model.cacheArticle(articleId).observeOnce(viewLifecycleOwner) { cachedSuccessfully ->
                // TODO: Should we show an error message?
                hideNoNetworkOverlay()
                requireView().findViewById<FrameLayout>(R.id.loadingView).visibility = View.GONE
                articleToOpen = null
                ViewArticleActivity.builder(articleId)
                    .withContactUsButtonVisible(false)
                    .show(requireView().findViewById<RecyclerView>(R.id.help_center_article_list).context)
            }
        }
    }

    /**
     * Synchronized on this fragment, so show and hide do not interleave over errorView.
     */
    @Synchronized
    private fun showNoNetworkOverlay() {
        // Returns early when the container or article list is missing, taking the list's context
        // for the overlay.
        val context = requireView().findViewById<CoordinatorLayout>(R.id.container)?.run {
            requireView().findViewById<RecyclerView>(R.id.help_center_article_list)?.context
        } ?: return

        val container = requireView().findViewById<CoordinatorLayout>(R.id.container) ?: return

        // Only one overlay is created; repeated errors reuse it and just stop its loading state.
        if (!isShowingNetworkOverlay) {
            errorView = NetworkErrorView(context)

            errorView?.showOnContainer(container)
            errorView?.onRetryButtonListener = {
                onNetworkRetry()
            }
        }

        errorView?.stopLoading()
    }

    @Synchronized
    private fun hideNoNetworkOverlay() {
        errorView?.dismiss()
        errorView = null
        articleToOpen = null
    }

    /**
     * Retry reopens the pending article if one is set, else reloads the whole list.
     */
    internal fun onNetworkRetry() {
        errorView?.startLoading()

        articleToOpen?.let { articleId -> // Retry the Article Open
            openArticle(articleId)
        } ?: // Retry the Help Center Load
            model.loadArticles()
    }
}
