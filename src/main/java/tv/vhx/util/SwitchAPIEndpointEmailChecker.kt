package tv.vhx.util

/**
 * The QA switch typed into search: the address switch+vhxqa<N>@vhx.tv names the QA server N, whose base URL
 * is returned. Any other text is a plain query (null).
 */
object SwitchAPIEndpointEmailChecker {

    private val qaEmail = "switch\\+vhxqa([0-9]+)@vhx\\.tv".toRegex(RegexOption.IGNORE_CASE)

    fun check(query: String): String? = qaEmail.matchEntire(query.trim())?.let { "https://api.vhxqa${it.groupValues[1]}.com" }
}
