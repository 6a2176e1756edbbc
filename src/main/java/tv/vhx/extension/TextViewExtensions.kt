/*
 * Adds TextView helpers: linkify turns regex matches into links under a custom scheme, and
 * addOnTextChangedListener wraps TextWatcher so callers supply only the callbacks they need.
 */
package tv.vhx.extension

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import androidx.core.text.util.LinkifyCompat
import java.util.regex.Matcher
import java.util.regex.Pattern

fun TextView.linkify(
    pattern: String,
    url: String,
    scheme: String = this.context.packageName,
    matchFilter: (s: CharSequence, start: Int, end: Int) -> Boolean = { _, _, _ -> true },
    transformFilter: (match: Matcher, url: String) -> String = { _, _ -> url }
) {
    // A colon is appended to the scheme, and the default transformFilter swaps every match for
    // url, so scheme "com.app" with url "details" gives "com.app:details".
    LinkifyCompat.addLinks(this, Pattern.compile(pattern), "$scheme:", { s, start, end ->
        matchFilter(s, start, end)
    }, { match, s ->
        transformFilter(match, s)
    })
}

fun TextView.addOnTextChangedListener(
    afterTextChanged: ((s: CharSequence) -> Unit)? = null,
    beforeTextChanged: ((s: CharSequence, start: Int, count: Int, after: Int) -> Unit)? = null,
    onTextChanged: ((s: CharSequence, start: Int, before: Int, count: Int) -> Unit)? = null
) {
    // Each call registers another watcher, and callbacks left null do nothing.
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            afterTextChanged?.invoke(s)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            beforeTextChanged?.invoke(s, start, count, after)
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            onTextChanged?.invoke(s, start, before, count)
        }
    })
}
