// Stand-in for the platform's REST API server: sign-in (password, magic link, device code), OAuth
// tokens, customers and sign-ups, the signed-in customer's details, watchlist and play states.
package apiserver

/**
 * Registers the sign-in, token, customer and me routes on ApiServer, and each handler's result is
 * sent as JSON, with null giving 204. Sign-in to a known e-mail with no password stores the
 * account under a random magic-link key, which the confirm route marks opened and a later POST to
 * that key trades once for a token. Device codes start unbound, activate binds one to the
 * signed-in customer, and the first poll after that gets a token and drops the code. The me routes
 * change the token's account's watchlist and play states in place.
 */
private fun ApiServer.tokenJson(r: Req, t: Token) = mapOf(
    "access_token" to t.access, "token_type" to "bearer", "expires_in" to store.tokenTtl, "refresh_token" to t.refresh,
    "scope" to if (t.account != null) "default" else "public", "meta" to t.account?.let { mapOf("user" to userJson(r, it)) }
)

private fun ApiServer.packageJson(r: Req, p: PackageData) = mapOf(
    "id" to p.id, "name" to p.name, "thumbnail" to p.videos.firstOrNull()?.let { images(r.base, video(it).image) },
    "created_at" to "2024-01-01T00:00:00.000Z", "updated_at" to "2024-01-01T00:00:00.000Z", "site_id" to store.data.site.id,
    "videos_url" to "${r.base}/packages/${p.id}/videos", "videos_count" to p.videos.size, "purchase_type" to p.purchaseType,
    "expires_at" to p.expiresAt, "is_expired" to (p.expiresAt?.let { parseDate(it) < System.currentTimeMillis() } ?: false),
    "_links" to mapOf("self" to link("${r.base}/packages/${p.id}"), "videos" to link("${r.base}/packages/${p.id}/videos"))
)

fun ApiServer.userJson(r: Req, a: Account) = mapOf(
    "id" to a.data.id, "name" to a.data.name, "email" to a.email, "has_password" to (a.password != null),
    "thumbnail" to images(r.base, a.data.image),
    "_embedded" to mapOf("packages" to a.data.packages.mapNotNull { store.pkg(it) }.map { packageJson(r, it) })
)

private fun ApiServer.customerJson(r: Req, a: Account) = mapOf(
    "id" to a.data.id, "name" to a.data.name, "email" to a.email, "thumbnail" to "${r.base}/files/images/${a.data.image}.png",
    "location" to a.data.location, "created_at" to a.data.createdAt, "updated_at" to a.data.createdAt,
    "plan" to if (a.subscribed) "standard" else "free", "platform" to store.data.product.platform,
    "_links" to mapOf("self" to link("${r.base}/customers/${a.data.id}"), "events" to link("${r.base}/customers/${a.data.id}/events"),
        "watching" to link("${r.base}/me/watching"), "watchlist" to link("${r.base}/me/watchlist")),
    "_embedded" to mapOf("products" to if (!a.subscribed) emptyList() else listOf(store.data.product.let {
        mapOf("id" to it.id, "name" to it.name, "platform" to it.platform,
            "_links" to mapOf("self" to link("${r.base}/products/${it.id}"), "site" to link("${r.base}/sites/${store.data.site.id}")))
    }))
)

private fun ApiServer.withToken(r: Req, a: Account) = mapOf(
    "id" to a.data.id, "name" to a.data.name, "email" to a.email, "created_at" to a.data.createdAt, "updated_at" to a.data.createdAt,
    "_embedded" to mapOf("oauth" to tokenJson(r, store.issue(a)))
)

private fun Req.client(store: Store) = store.client(field("client_id", "clientId"), field("client_secret", "clientSecret"))

/** A Google or Amazon store receipt anywhere in the body. */
private fun Req.hasBilling() = field("package_name", "receipt_id") != null

private fun refused(): Nothing = throw HttpError(402, "payment_required", "Store purchases can't be verified by this server.")

/** "v<id>" or "c<id>" for a video or collection href. */
private fun ApiServer.ref(videoHref: String?, collectionHref: String?): String? {
    videoHref?.let { href -> Regex("/videos/(\\d+)").find(href)?.let { return "v" + video(it.groupValues[1].toLong()).id } }
    collectionHref?.let { href -> Regex("/collections/(\\d+)").find(href)?.let { return "c" + collection(it.groupValues[1].toLong()).id } }
    return null
}

fun ApiServer.accountRoutes() {
    route("POST", "/login") { r ->
        r.client(store)
        val account = store.account(r.field("email"))
        val password = r.field("password")
        val user = account?.let { mapOf("id" to it.data.id.toString(), "name" to it.data.name, "thumbnail" to images(r.base, it.data.image)) }
        when {
            account == null && password.isNullOrEmpty() -> throw HttpError(404, "not_found", "No account uses this e-mail.")
            account != null && password.isNullOrEmpty() -> {
                val key = store.randomString(32)
                store.magicLinks[key] = account to false
                mapOf("status_url" to "${r.base}/login/$key", "user" to user)
            }
            account == null || account.password != password -> throw HttpError(401, "invalid_credentials", "The e-mail or password is incorrect.")
            else -> mapOf("oauth" to tokenJson(r, store.issue(account)), "user" to user)
        }
    }
    // The link the sign-in e-mail carries.
    route("GET", "/login/([a-z0-9]+)/confirm") { r ->
        val link = store.magicLinks[r.match.groupValues[1]] ?: throw HttpError(404, "not_found")
        store.magicLinks[r.match.groupValues[1]] = link.first to true
        mapOf("confirmed" to true)
    }
    route("POST", "/login/([a-z0-9]+)") { r ->
        r.client(store)
        val key = r.match.groupValues[1]
        val link = store.magicLinks[key] ?: throw HttpError(404, "not_found")
        if (!link.second) throw HttpError(401, "authorization_pending", "The sign-in link hasn't been opened yet.")
        store.magicLinks.remove(key)
        tokenJson(r, store.issue(link.first))
    }
    route("POST", "/oauth/token") { r ->
        val refresh = r.field("refresh_token", "refreshToken")
        tokenJson(r, if (refresh != null) store.refresh(refresh) else { r.client(store); store.issue(null) })
    }
    route("POST", "/oauth/codes") { r ->
        r.client(store)
        val code = store.randomString(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789")
        store.codes[code] = null
        mapOf("code" to code)
    }
    route("GET", "/oauth/codes/([A-Z0-9]+)") { r ->
        store.client(r.q("client_id"), r.q("client_secret"))
        val code = r.match.groupValues[1]
        if (code !in store.codes) throw HttpError(404, "not_found", "Unknown code.")
        val account = store.codes[code] ?: throw HttpError(404, "authorization_pending", "The code hasn't been activated yet.")
        store.codes.remove(code)
        tokenJson(r, store.issue(account))
    }
    // What the activation web page does for a signed-in customer.
    route("POST", "/oauth/codes/([A-Z0-9]+)/activate") { r ->
        val account = r.account()
        if (r.match.groupValues[1] !in store.codes) throw HttpError(404, "not_found", "Unknown code.")
        store.codes[r.match.groupValues[1]] = account
        null
    }
    route("GET", "/customers/subscription") { r ->
        r.token()
        customerJson(r, store.account(r.q("email")) ?: throw HttpError(404, "not_found", "No customer uses this e-mail."))
    }
    route("GET", "/customers/find_by_email") { r ->
        r.token()
        val account = store.account(r.q("email")) ?: throw HttpError(404, "not_found", "No customer uses this e-mail.")
        mapOf("id" to account.data.id, "email" to account.email)
    }
    route("POST", "/customers") { r ->
        r.token()
        if (r.hasBilling()) refused()
        val email = r.field("email")?.trim() ?: ""
        val password = r.field("password") ?: ""
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw HttpError(422, "invalid_email", "Enter a valid e-mail.")
        if (password.length < 6) throw HttpError(422, "invalid_password", "The password needs at least 6 characters.")
        if (store.account(email) != null) throw HttpError(422, "email_taken", "An account already uses this e-mail.")
        val data = CustomerData(id = store.accounts.maxOf { it.data.id } + 1, name = r.field("name") ?: email.substringBefore('@'),
            email = email, createdAt = formatDate())
        val account = Account(data, email, password, false)
        store.accounts += account
        Res(201, withToken(r, account))
    }
    route("POST", "/customers/find_by_billing") { r ->
        r.token()
        if (r.hasBilling()) refused()
        throw HttpError(422, "missing_billing", "A store receipt is required.")
    }
    route("GET", "/customers/marketing_opt_in") { r ->
        r.token()
        mapOf("default" to store.data.marketingOptInDefault)
    }
    route("GET", "/sites/(\\d+)/segment_settings") { r ->
        r.token()
        if (r.id() != store.data.site.id) throw HttpError(404, "not_found")
        store.data.segmentSettings.let { mapOf("heartbeat_frequency" to it.heartbeatFrequency, "send_user_id" to it.sendUserId) }
    }
    route("GET", "/me") { r -> userJson(r, r.account()) }
    route("GET", "/me/watching") { r ->
        val account = r.account()
        page(r, store.data.videos.filter { inProgress(account, it) }.sortedByDescending { account.playStates[it.id]!!.timestamp }
            .map { videoJson(r, it, account) }, "items")
    }
    route("GET", "/me/watchlist") { r ->
        val account = r.account()
        page(r, account.watchlist.mapNotNull { itemJson(r, it, account) }, "items")
    }
    route("PUT", "/me/watchlist") { r ->
        val account = r.account()
        val ref = ref(r.field("video"), r.field("collection")) ?: throw HttpError(422, "invalid_item", "Give a video or collection href.")
        if (ref !in account.watchlist) account.watchlist.add(0, ref)
        null
    }
    route("DELETE", "/me/watchlist") { r ->
        val account = r.account()
        account.watchlist.remove(ref(r.q("video"), r.q("collection")) ?: throw HttpError(422, "invalid_item", "Give a video or collection href."))
        null
    }
    route("PUT", "/videos/(\\d+)/play_state") { r ->
        val account = r.account()
        val v = video(r.id())
        val timecode = r.field("timecode")?.toDoubleOrNull()?.toLong()?.takeIf { it >= 0 }
            ?: throw HttpError(422, "invalid_timecode", "timecode must be a number of seconds.")
        val state = account.playStates.getOrPut(v.id) { PlayState(0, 0) }
        state.timecode = minOf(timecode, v.seconds)
        state.timestamp = System.currentTimeMillis() / 1000
        mapOf("timecode" to state.timecode, "duration" to v.seconds, "platform" to "android", "timestamp" to state.timestamp)
    }
}
