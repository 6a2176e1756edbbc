// Stand-in for the platform's REST API server: the data file's model and the state kept for the
// server's life (tokens, codes, watchlists, play states, comments, support requests).
package apiserver

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.io.File
import java.security.SecureRandom

class Site(val id: Long = 0, val name: String = "", val subdomain: String = "")
class ProductData(val id: Long = 0, val name: String = "", val platform: String = "web")
class Client(val id: String = "", val secret: String = "")
class SegmentSettings(val heartbeatFrequency: Int? = null, val sendUserId: Boolean? = null)
class Location(val city: String? = null, val region: String? = null, val country: String? = null)

class CustomerData(
    val id: Long = 0, val name: String = "", val email: String = "", val password: String? = null,
    val subscribed: Boolean = false, val image: String = "grey", val location: Location = Location(),
    val packages: List<Long> = emptyList(), val watchlist: List<String> = emptyList(),
    val watching: Map<String, Long> = emptyMap(), val createdAt: String = "2023-01-01T00:00:00.000Z"
)

class PackageData(
    val id: Long = 0, val name: String = "", val purchaseType: String = "purchase",
    val expiresAt: String? = null, val videos: List<Long> = emptyList()
)

class Subtitle(val id: Long = 0, val label: String = "", val language: String = "", val file: String = "")
class ExtraData(val id: Long = 0, val name: String = "", val description: String? = null, val file: String = "", val image: String = "grey")

class CollectionData(
    val id: Long = 0, val name: String = "", val type: String = "category", val description: String? = null,
    val image: String = "grey", val featured: Boolean = false, val items: List<String> = emptyList(),
    val extras: List<ExtraData> = emptyList(), val trailer: Long? = null, val number: Int? = null, val href: String? = null
)

class VideoData(
    val id: Long = 0, val name: String = "", val description: String? = null, val shortDescription: String? = null,
    val seconds: Long = 0, val free: Boolean = false, val image: String = "grey", val files: List<String> = emptyList(),
    val subtitles: List<Subtitle> = emptyList(), val casts: List<Map<String, String>> = emptyList(),
    val crew: List<Map<String, String>> = emptyList(), val genres: List<Map<String, String>> = emptyList(),
    val tags: List<String> = emptyList(), val releaseDates: List<Map<String, String>> = emptyList(),
    val ratings: List<Map<String, String>> = emptyList(), val live: String? = null, val scheduledAt: String? = null,
    val createdAt: String = "2023-01-01T00:00:00.000Z"
)

class CommentData(val id: Long = 0, val video: Long = 0, val parent: Long? = null, val customer: Long = 0, val content: String = "", val createdAt: String = "")
class Section(val id: Long = 0, val category: Long = 0, val name: String = "")
class Article(val id: Long = 0, val section: Long = 0, val title: String = "", val body: String = "", val labelNames: List<String> = emptyList())

class Data(
    val site: Site = Site(), val product: ProductData = ProductData(), val clients: List<Client> = emptyList(),
    val tokenTtl: Long = 7200, val segmentSettings: SegmentSettings = SegmentSettings(), val marketingOptInDefault: Boolean = false,
    val customers: List<CustomerData> = emptyList(), val packages: List<PackageData> = emptyList(),
    val browse: List<Long> = emptyList(), val collections: List<CollectionData> = emptyList(),
    val videos: List<VideoData> = emptyList(), val comments: List<CommentData> = emptyList(),
    val sections: List<Section> = emptyList(), val articles: List<Article> = emptyList()
)

/** One customer's account as the server keeps it; new ones come from free sign-ups. */
class Account(val data: CustomerData, val email: String, val password: String?, val subscribed: Boolean) {
    val watchlist = data.watchlist.toMutableList()
    // Play states loaded from the data file start with timestamp 0, since the file holds only a
    // timecode for each video id.
    val playStates = data.watching.entries.associate { it.key.toLong() to PlayState(it.value, 0L) }.toMutableMap()
}

class PlayState(var timecode: Long, var timestamp: Long)
class Token(val access: String, val refresh: String?, val account: Account?, val expires: Long)

class HttpError(val status: Int, val error: String, override val message: String? = null) : Exception(message)

class Store(file: File) {
    val data: Data = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        .fromJson(file.readText(), Data::class.java)
    val videos = data.videos.associateBy { it.id }
    val collections = data.collections.associateBy { it.id }
    val accounts = data.customers.map { Account(it, it.email, it.password, it.subscribed) }.toMutableList()
    val comments = data.comments.toMutableList()
    val supportRequests = mutableListOf<Map<String, Any?>>()

    /** Seconds a new access token lives; tests may shorten it. */
    var tokenTtl = data.tokenTtl
    /**
     * Tokens, codes, magic links, comments and support requests are kept only in this process's
     * memory, so a restart of the server drops every issued token and every change made since the
     * data file was read.
     */
    private val tokens = HashMap<String, Token>()
    /** Device codes (null until a customer activates them) and magic-link keys (null until confirmed). */
    val codes = HashMap<String, Account?>()
    val magicLinks = HashMap<String, Pair<Account, Boolean>>()
    private val random = SecureRandom()

    /** The collection that holds a video or a season, from the collections' item lists. */
    val parents: Map<String, CollectionData> = data.collections.filter { it.type != "category" }
        .flatMap { c -> c.items.map { it to c } }
        .groupBy({ it.first }, { it.second }).mapValues { e -> e.value.minByOrNull { if (it.type == "playlist") 1 else 0 }!! }

    fun randomString(length: Int, alphabet: String = "abcdefghijklmnopqrstuvwxyz0123456789") =
        String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })

    @Synchronized
    fun issue(account: Account?): Token {
        val token = Token(randomString(40), account?.let { randomString(40) }, account, System.currentTimeMillis() + tokenTtl * 1000)
        tokens[token.access] = token
        return token
    }

    /** The live token for this access string; 401 invalid_token when it is missing, unknown or expired. */
    @Synchronized
    fun check(access: String?): Token {
        val token = access?.let { tokens[it] }
        if (token == null || token.expires < System.currentTimeMillis()) throw HttpError(401, "invalid_token", "The access token is invalid or has expired.")
        return token
    }

    /** Trades a refresh token for a new token pair; the old pair stops working. */
    @Synchronized
    fun refresh(refresh: String?): Token {
        val old = tokens.values.firstOrNull { refresh != null && it.refresh == refresh }
            ?: throw HttpError(401, "invalid_grant", "The refresh token is invalid.")
        tokens.remove(old.access)
        return issue(old.account)
    }

    fun client(id: String?, secret: String?) {
        if (data.clients.none { it.id == id && it.secret == secret }) throw HttpError(401, "invalid_client", "Unknown client.")
    }

    fun account(email: String?) = accounts.firstOrNull { it.email.equals(email?.trim(), true) }

    fun pkg(id: Long) = data.packages.firstOrNull { it.id == id }

    /** Videos in a collection and in the collections under it, in order. */
    fun videosUnder(c: CollectionData): List<VideoData> = c.items.flatMap { ref ->
        when (ref[0]) {
            'v' -> listOfNotNull(videos[ref.substring(1).toLong()])
            'c' -> collections[ref.substring(1).toLong()]?.let { videosUnder(it) } ?: emptyList()
            else -> emptyList()
        }
    }

    /** Free videos; for a subscriber, videos not sold in packages; a package's videos for its buyer until it expires. */
    fun canWatch(account: Account?, video: VideoData): Boolean = video.free || account != null &&
        (account.subscribed && data.packages.none { video.id in it.videos } || account.data.packages.mapNotNull { pkg(it) }
            .any { video.id in it.videos && (it.expiresAt == null || parseDate(it.expiresAt) > System.currentTimeMillis()) })
}
