/*
 * Extension helpers for strings: an email pattern check, HTML parsing chosen by API level, accent
 * stripping, underlining a substring, URL scheme stripping and a null-to-empty fallback.
 */
package tv.vhx.extension

import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import java.text.Normalizer
import java.util.regex.Pattern

fun String?.isEmail(): Boolean {
    return if (this != null)
        Pattern.matches("[A-Z0-9a-z._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}", this)
    else false
}

fun String.toHtml(): Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT)
else Html.fromHtml(this)

/**
 * NFD splits "é" into "e" plus a combining mark, which the regex then drops.
 */
fun String.normalize(): String = Normalizer.normalize(this, Normalizer.Form.NFD).replace(Regex("[^\\p{ASCII}]"), "")

fun String.underline(pattern: String = this): SpannableString {
    val spannableString = SpannableString(this)
    // Only the first occurrence of pattern is underlined.
    val start = this.indexOf(pattern)
    val end = start + pattern.length
    spannableString.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    return spannableString
}

fun String.removeHttp(): String {
    return this.replace(Regex("https?://"), "")
}

val String?.valueOrEmpty: String
    get() = this ?: ""
