// Stand-in for the link service's server (Branch), the part its SDK calls as a session starts
// (v1/install on a first start, v1/open after) and ends (v1/close): it answers with the parameters of the link the app
// was opened with, read from that link itself (karaokecloud://open?video=101 gives video 101 and
// +clicked_branch_link true); a start without a link has none. The SDK takes https only: startTls().
package apiserver

import com.google.gson.Gson
import java.net.URI
import java.net.URLDecoder
import java.util.UUID

fun ApiServer.linkRoutes() {
    val identity = UUID.randomUUID().toString()
    route("POST", "/link-service/v1/(install|open)") { r ->
        val link = r.field("external_intent_uri")?.let { URI(it) }
        val params = linkedMapOf<String, Any>()
        link?.rawQuery?.split("&")?.filter { it.isNotEmpty() }?.forEach {
            val value = URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            params[URLDecoder.decode(it.substringBefore("="), "UTF-8")] = value.toLongOrNull() ?: value
        }
        params["+clicked_branch_link"] = link != null
        params["+is_first_session"] = r.match.groupValues[1] == "install"
        mapOf("session_id" to UUID.randomUUID().toString(), "identity_id" to identity, "device_fingerprint_id" to identity,
            // "link" is the identity's own link, which the SDK keeps
            "link" to "https://${r.ex.requestHeaders.getFirst("Host")}/link-service/a/$identity", "data" to Gson().toJson(params))
    }
    // A session's end (the app gone to the background), after which a link's open starts a new one
    route("POST", "/link-service/v1/close") { emptyMap<String, Any>() }
}
