/*
 * Shows a banner only while the app is pointed at the QA server, naming that server's base URL;
 * every constructor inflates the same layout into this view before setting it up.
 */
package tv.vhx.util.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.removeHttp

class QABannerView : RelativeLayout {

    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.qa_banner_view, this)
        setupQAInfo()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.qa_banner_view, this)
        setupQAInfo()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        View.inflate(context, R.layout.qa_banner_view, this)
        setupQAInfo()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes) {
        View.inflate(context, R.layout.qa_banner_view, this)
        setupQAInfo()
    }

    private fun setupQAInfo() {
        val usingQA = VHXApplication.isUsingQaServer
        // GONE rather than INVISIBLE, so outside QA the banner takes no space; the text is still
        // filled in either way.
        visibility = if (usingQA) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.profile_qa_server_text)?.apply {
            // removeHttp is applied to the stored base URL; when none is stored, the template
            // prints null.
            val url = VHXApplication.preferences.baseUrl?.removeHttp()
            text = "QA Server: $url"
        }
    }
}
