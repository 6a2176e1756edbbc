// Stand-in for the platform's REST API server: the HTTP server, its routing and request helpers,
// and the files under /files/. Started by tests in-process, or with `main` on a port.
package apiserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Routes are tried in registration order on the path without trailing slashes: the first whose
 * pattern fits the whole path under the request's method answers, and a path that fits only other
 * methods gets 405. Handlers run one at a time under the store's lock, and an HttpError becomes
 * its status with an error and message body, any other exception a 500. Req reads its body only
 * when asked and treats unparsable JSON as an empty object. Its field method searches the body
 * depth-first, trying all keys at one level before going deeper.
 */
private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
fun parseDate(text: String): Long = synchronized(dateFormat) { dateFormat.parse(text).time }
fun formatDate(millis: Long = System.currentTimeMillis()): String = synchronized(dateFormat) { dateFormat.format(Date(millis)) }

/** A reply with a status other than 200; a handler returning null answers 204. */
class Res(val status: Int, val body: Any? = null, val type: String = "application/json")

class Req(val ex: HttpExchange, val match: MatchResult) {
    val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1")
    private val rawQuery = ex.requestURI.rawQuery?.split("&")?.filter { it.isNotEmpty() } ?: emptyList()
    private val query = rawQuery.map { it.substringBefore("=").decode() to it.substringAfter("=", "").decode() }
    val body: String by lazy { ex.requestBody.readBytes().toString(Charsets.UTF_8) }
    val json: JsonElement by lazy { try { JsonParser.parseString(body) } catch (e: Exception) { JsonObject() } }

    private fun String.decode() = URLDecoder.decode(this, "UTF-8")
    /** The last value given for a query parameter, when not empty. */
    fun q(name: String) = query.lastOrNull { it.first == name }?.second?.takeIf { it.isNotEmpty() }
    fun int(name: String) = q(name)?.toIntOrNull()
    fun id(group: Int = 1) = match.groupValues[group].toLong()
    /** The first of these keys found in the JSON body, at any depth. */
    fun field(vararg keys: String) = find(json, keys)
    fun urlWith(name: String, value: Int) = base + ex.requestURI.rawPath + "?" +
        (rawQuery.filter { !it.startsWith("$name=") } + "$name=$value").joinToString("&")

    private fun find(element: JsonElement?, keys: Array<out String>): String? {
        val obj = element?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        keys.forEach { key -> obj.get(key)?.takeIf { it.isJsonPrimitive }?.let { return it.asString } }
        obj.entrySet().forEach { entry -> find(entry.value, keys)?.let { return it } }
        return null
    }
}

class ApiServer(private val port: Int = 8080, val dataDir: File = File("stubs/server")) {
    val store = Store(File(dataDir, "data.json"))
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val routes = mutableListOf<Triple<String, Regex, (Req) -> Any?>>()
    private var server: HttpServer? = null
    private var tlsServer: HttpsServer? = null

    /** TLS with the stand-in's own certificate (tls.p12, for 127.0.0.1 and localhost); a client of startTls() trusts it. */
    val tls: SSLContext by lazy {
        val keys = KeyStore.getInstance("PKCS12").apply { File(dataDir, "tls.p12").inputStream().use { load(it, TLS_PASSWORD) } }
        SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, TLS_PASSWORD) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
        }
    }

    init {
        catalogueRoutes()
        accountRoutes()
        communityRoutes()
        linkRoutes()
        route("GET", "/files/(.+)") { r -> file(r.match.groupValues[1]) }
        route("HEAD", "/files/(.+)") { r -> file(r.match.groupValues[1]) }
    }

    fun route(method: String, path: String, handler: (Req) -> Any?) {
        routes += Triple(method, Regex(path), handler)
    }

    /** Starts serving and returns the bound port (a free one when constructed with 0). */
    fun start(): Int {
        val http = HttpServer.create(InetSocketAddress(port), 0)
        http.createContext("/") { handle(it) }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        server = http
        return http.address.port
    }

    /** Also serves over https, on a free port, which it returns (the link service's SDK takes https only). */
    fun startTls(): Int {
        val https = HttpsServer.create(InetSocketAddress(0), 0)
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.createContext("/") { handle(it) }
        https.executor = Executors.newCachedThreadPool()
        https.start()
        tlsServer = https
        return https.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
        tlsServer?.stop(0)
        tlsServer = null
    }

    /** The request's token; 401 invalid_token when it is missing, unknown or expired. */
    fun Req.token() = store.check(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim())

    /** The customer behind the request's token; 403 for a public token. */
    fun Req.account() = token().account ?: throw HttpError(403, "forbidden", "This needs a signed-in customer.")

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.trimEnd('/').ifEmpty { "/" }
        val res = try {
            val matching = routes.mapNotNull { route -> route.second.matchEntire(path)?.let { route to it } }
            val (route, match) = matching.firstOrNull { it.first.first == ex.requestMethod }
                ?: throw if (matching.isEmpty()) HttpError(404, "not_found") else HttpError(405, "method_not_allowed")
            when (val result = synchronized(store) { route.third(Req(ex, match)) }) {
                is Res -> result
                null -> Res(204)
                else -> Res(200, result)
            }
        } catch (e: HttpError) {
            Res(e.status, mapOf("error" to e.error, "message" to e.message))
        } catch (e: Exception) {
            e.printStackTrace()
            Res(500, mapOf("error" to "server_error", "message" to e.toString()))
        }
        val bytes = when (val body = res.body) {
            null -> ByteArray(0)
            is ByteArray -> body
            else -> gson.toJson(body).toByteArray()
        }
        ex.responseHeaders.set("Content-Type", res.type)
        ex.sendResponseHeaders(res.status, if (res.status == 204 || ex.requestMethod == "HEAD") -1 else bytes.size.toLong())
        if (res.status != 204 && ex.requestMethod != "HEAD") ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun file(name: String): Res {
        val root = File(dataDir, "files").canonicalFile
        val file = File(root, URLDecoder.decode(name, "UTF-8")).canonicalFile
        if (!file.isFile || !file.path.startsWith(root.path + File.separator)) throw HttpError(404, "not_found")
        val type = mapOf("png" to "image/png", "mp4" to "video/mp4", "m3u8" to "application/vnd.apple.mpegurl",
            "ts" to "video/mp2t", "vtt" to "text/vtt", "pdf" to "application/pdf")[file.extension] ?: "application/octet-stream"
        return Res(200, file.readBytes(), type)
    }
}

private val TLS_PASSWORD = "stand-in".toCharArray()

fun link(href: String?) = mapOf("href" to href)

/** A page of an item list: count, total, paging links and the items under _embedded.[key]. */
fun page(r: Req, all: List<Any?>, key: String): Map<String, Any?> {
    val perPage = (r.int("per_page") ?: 50).coerceAtLeast(1)
    val page = (r.int("page") ?: 1).coerceAtLeast(1)
    val last = maxOf(1, (all.size + perPage - 1) / perPage)
    val items = all.drop(minOf(all.size.toLong(), (page - 1L) * perPage).toInt()).take(perPage)
    fun at(p: Int?) = link(p?.let { r.urlWith("page", it) })
    return mapOf(
        "count" to items.size, "total" to all.size,
        "_links" to mapOf("self" to at(page), "first" to at(1), "prev" to at((page - 1).takeIf { it >= 1 }),
            "next" to at((page + 1).takeIf { it <= last }), "last" to at(last)),
        "_embedded" to mapOf(key to items)
    )
}

/** Starts the server: `main [port] [data directory]`, port 8080 and stubs/server by default. */
fun main(args: Array<String>) {
    val port = ApiServer(args.getOrNull(0)?.toInt() ?: 8080, File(args.getOrNull(1) ?: "stubs/server")).start()
    println("API server listening on http://127.0.0.1:$port")
}
