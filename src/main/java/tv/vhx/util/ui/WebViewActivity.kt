/*
 * Shows a single URL in a WebView inside its own activity, with a toolbar whose navigation icon
 * finishes it. launchFor packs the URL into the intent data behind the package name, and onCreate
 * strips that prefix before loading. The WebView stays hidden behind a progress bar until the page
 * commits or finishes, then the toolbar takes the page title. Loading is bracketed for Espresso by
 * an idling-resource increment before loadUrl and a decrement in hideProgressBar.
 */
package tv.vhx.util.ui

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import tv.vhx.EspressoIdlingResource
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.applyTheme
import tv.vhx.extension.lazyBind
import tv.vhx.util.Branded
import tv.vhx.util.ui.theme.ThemeManager

class WebViewActivity : AppCompatActivity() {

    companion object {
        fun launchFor(context: Context, url: String) {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.data = Uri.parse("${context.packageName}:$url")
            context.startActivity(intent)
        }
    }

    //region Views

    val progressBar by lazyBind<ProgressBar>(R.id.web_view_progress_bar)

    //endregion

    //region Lifecycle events

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTheme()
        setContentView(R.layout.activity_web_view)

        val toolbar = findViewById<Toolbar?>(R.id.web_view_activity_toolbar)
        toolbar?.apply {
            setNavigationIcon(ThemeManager.getAttributeDrawable(context, R.attr.actionBarBackDrawable))
            setNavigationOnClickListener { finish() }
        }

        findViewById<WebView?>(R.id.web_view)?.let { webView ->
            webView.visibility = View.GONE
            webView.webViewClient = object : WebViewClient() {
                // Fires for every sub-resource, so the progress bar is shown only while the page
                // is still hidden.
                override fun onLoadResource(view: WebView?, url: String?) {
                    super.onLoadResource(view, url)
                    if (webView.visibility != View.VISIBLE) showProgressBar()
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (webView.visibility != View.VISIBLE) {
                        webView.visibility = View.VISIBLE
                        hideProgressBar()
                        toolbar?.title = view?.title
                    }
                }

                // On API 23 and up this can reveal the page before onPageFinished, which then
                // finds the WebView visible and skips its own hide and title update.
                @RequiresApi(Build.VERSION_CODES.M)
                override fun onPageCommitVisible(view: WebView?, url: String?) {
                    webView.visibility = View.VISIBLE
                    hideProgressBar()
                    super.onPageCommitVisible(view, url)
                    toolbar?.title = view?.title
                }
            }

            val url = intent.data
                ?.toString()
                ?.removePrefix("${packageName}:")
            url?.let {
                EspressoIdlingResource.increment("")
                webView.loadUrl(it)

                // Send respective analytics event
                val screen = when (it) {
                    Branded.privacyPolicyUrl -> Screen.PRIVACY_POLICY
                    Branded.termsOfServiceUrl -> Screen.TERM_OF_SERVICE
                    else -> null
                }

                screen?.let { screen ->
                    AnalyticsClient.sendScreenEvent(screen)
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration) {
        // On API 21 and 22 the override configuration is dropped; from API 23 on it is passed to
        // the superclass.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            super.applyOverrideConfiguration(overrideConfiguration)
        }
    }

    //endregion

    private fun showProgressBar() {
        progressBar?.let {
            if (it.visibility != View.VISIBLE)
                it.visibility = View.VISIBLE
        }
    }

    /**
     * Always decrements the idling counter, even when the bar was already hidden.
     */
    private fun hideProgressBar() {
        progressBar?.let {
            if (it.visibility == View.VISIBLE)
                it.visibility = View.GONE
        }
        EspressoIdlingResource.decrement("")
    }
}
