// Stand-in for the platform's REST API server: the catalogue (browse, collections, videos and their
// files, search, up next, packages) and the JSON the app's models read.
package apiserver

import java.io.File

/**
 * Every collection, extra and video file reports this one fixed time as both created_at and
 * updated_at, where a real server gives each record its own times.
 */
private const val CREATED = "2023-01-01T00:00:00.000Z"

/**
 * All five sizes, blurred included, point at the same PNG here, so a client gets one unscaled,
 * unblurred image whichever size it asks for.
 */
fun images(base: String, name: String) = "$base/files/images/$name.png".let { url ->
    mapOf("small" to url, "medium" to url, "large" to url, "source" to url, "blurred" to url)
}

private fun slug(name: String) = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

private fun matches(query: String?, vararg texts: String?) =
    query == null || texts.any { it?.contains(query, ignoreCase = true) == true }

fun ApiServer.video(id: Long) = store.videos[id] ?: throw HttpError(404, "not_found", "No video $id.")
fun ApiServer.collection(id: Long) = store.collections[id] ?: throw HttpError(404, "not_found", "No collection $id.")

/** A season's series, or the collection itself. */
private fun ApiServer.top(c: CollectionData) = if (c.type == "season") store.parents["c${c.id}"] ?: c else c

fun ApiServer.inProgress(a: Account, v: VideoData) = a.playStates[v.id]?.let { it.timecode > 0 && it.timecode < v.seconds } == true

fun ApiServer.collectionJson(r: Req, c: CollectionData): Map<String, Any?> {
    val href = "${r.base}/collections/${c.id}"
    return mapOf(
        "id" to c.id, "name" to c.name, "description" to c.description, "type" to c.type, "slug" to slug(c.name),
        "thumbnail" to images(r.base, c.image), "banner" to images(r.base, c.image),
        "created_at" to CREATED, "updated_at" to CREATED, "is_featured" to c.featured,
        "has_free_videos" to store.videosUnder(c).any { it.free }, "items_count" to c.items.size,
        "videos_count" to store.videosUnder(c).size, "files_count" to c.extras.size,
        "seasons_count" to c.items.count { it.startsWith("c") && store.collections[it.substring(1).toLong()]?.type == "season" },
        "_links" to mapOf("self" to link(href), "items" to link(c.href?.let { r.base + it } ?: "$href/items"), "collection_page" to link("${r.base}/${slug(c.name)}")),
        "_embedded" to c.trailer?.let { mapOf("trailer" to videoJson(r, video(it), null)) }
    )
}

fun ApiServer.videoJson(r: Req, v: VideoData, account: Account?): Map<String, Any?> {
    val href = "${r.base}/videos/${v.id}"
    val parent = store.parents["v${v.id}"]
    val episode = parent?.items?.filter { it.startsWith("v") }?.indexOf("v${v.id}")?.plus(1)
    val metadata = when (parent?.type) {
        "season" -> mapOf("series_name" to top(parent).name, "season_name" to parent.name,
            "season_number" to (parent.number ?: 1).toString(), "episode_number" to episode.toString())
        "series" -> mapOf("series_name" to parent.name, "episode_number" to episode.toString())
        "movie" -> mapOf("movie_name" to parent.name)
        "playlist" -> mapOf("playlist_name" to parent.name)
        else -> emptyMap()
    }
    val canonical = parent?.let { top(it) }
    val files = if (store.canWatch(account, v)) filesJson(r, v) else emptyList()
    val playState = account?.playStates?.get(v.id)?.let {
        // The platform is always reported as android here, whichever client saved the position.
        mapOf("timecode" to it.timecode, "duration" to v.seconds, "platform" to "android", "timestamp" to it.timestamp)
    }
    // Every video reports status ready and is_drm_enabled false here, whatever its data says.
    return mapOf(
        "id" to v.id, "type" to "video", "name" to v.name, "title" to v.name, "description" to v.description,
        "short_description" to v.shortDescription, "created_at" to v.createdAt, "updated_at" to v.createdAt,
        "thumbnail" to images(r.base, v.image), "status" to "ready", "is_free" to v.free, "is_drm_enabled" to false,
        "is_commenting_enabled" to true, "live_video" to (v.live != null), "live_status" to v.live, "scheduled_at" to v.scheduledAt,
        "duration" to mapOf("seconds" to v.seconds, "formatted" to
            if (v.seconds >= 3600) "%d:%02d:%02d".format(v.seconds / 3600, v.seconds / 60 % 60, v.seconds % 60)
            else "%02d:%02d".format(v.seconds / 60, v.seconds % 60)),
        "tracks" to mapOf("subtitles" to v.subtitles.map {
            val url = "${r.base}/files/${it.file}"
            mapOf("id" to it.id, "label" to it.label, "language" to it.language, "url" to url, "_links" to mapOf("vtt" to link(url)))
        }),
        "metadata" to metadata, "tags" to v.tags, "genres" to v.genres, "casts" to v.casts, "crew" to v.crew,
        "release_dates" to v.releaseDates, "ratings" to v.ratings,
        "canonical_collection" to canonical?.let {
            mapOf("name" to it.name, "href" to "${r.base}/collections/${it.id}", "parent" to collectionJson(r, it))
        },
        "collection" to parent?.let { mapOf("id" to it.id) },
        "_links" to mapOf("self" to link(href), "files" to link("$href/files"), "comments" to link("$href/comments"),
            "site" to link("${r.base}/sites/${store.data.site.id}"), "video_page" to link("${r.base}/videos/${slug(v.name)}")),
        "_embedded" to mapOf("files" to files, "play_state" to playState)
    )
}

/** A collection item: "v<id>" a video, "c<id>" a collection. */
fun ApiServer.itemJson(r: Req, ref: String, account: Account?): Map<String, Any?>? {
    val id = ref.substring(1).toLongOrNull() ?: return null
    return when (ref[0]) {
        'v' -> store.videos[id]?.let { videoJson(r, it, account) }
        'c' -> store.collections[id]?.let { collectionJson(r, it) }
        else -> null
    }
}

private fun extraJson(r: Req, e: ExtraData) = mapOf(
    "id" to e.id, "type" to "file", "name" to e.name, "description" to e.description, "format" to e.file.substringAfterLast('.'),
    "thumbnail" to images(r.base, e.image), "created_at" to CREATED, "updated_at" to CREATED,
    "_links" to mapOf("self" to link("${r.base}/files/${e.file}"), "source" to link("${r.base}/files/${e.file}"))
)

/** The files of a video: the HLS playlist and the MP4, each with its source under /files/. */
private fun ApiServer.filesJson(r: Req, v: VideoData) = v.files.mapIndexed { i, name ->
    val hls = name.endsWith(".m3u8")
    val size = File(dataDir, "files/$name").length()
    // Every file reports codec h264, and every non-HLS file 360p quality, whatever it holds. The
    // size is the length of the file on disk, which File.length gives as 0 when the file is
    // missing, and its formatted form is just that byte count followed by B, with no unit scaling.
    mapOf("id" to v.id * 10 + i, "method" to if (hls) "hls" else "progressive", "format" to if (hls) "m3u8" else "mp4",
        "quality" to if (hls) "adaptive" else "360p", "codec" to "h264",
        "mime_type" to if (hls) "application/x-mpegURL" else "video/mp4",
        "created_at" to CREATED, "updated_at" to CREATED, "size" to mapOf("bytes" to size, "formatted" to "$size B"),
        "_links" to mapOf("self" to link("${r.base}/videos/${v.id}/files"), "video" to link("${r.base}/videos/${v.id}"),
            "source" to link("${r.base}/files/$name")))
}

fun ApiServer.catalogueRoutes() {
    route("GET", "/browse") { r ->
        r.token()
        page(r, store.data.browse.map { collectionJson(r, collection(it)) }, "collections")
    }
    route("GET", "/collections") { r ->
        r.token()
        page(r, store.data.collections.filter { matches(r.q("query"), it.name, it.description) }.map { collectionJson(r, it) }, "collections")
    }
    route("GET", "/collections/(\\d+)") { r ->
        r.token()
        collectionJson(r, collection(r.id()))
    }
    route("GET", "/collections/(\\d+)/items") { r ->
        val account = r.token().account
        val c = collection(r.id())
        val extras = if (r.q("extras") == "true") c.extras.map { extraJson(r, it) } else emptyList()
        page(r, c.items.mapNotNull { itemJson(r, it, account) } + extras, "items")
    }
    route("GET", "/collections/(\\d+)/watching") { r ->
        val account = r.account()
        page(r, store.videosUnder(collection(r.id())).filter { inProgress(account, it) }.map { videoJson(r, it, account) }, "videos")
    }
    route("GET", "/videos") { r ->
        val account = r.token().account
        val found = if (r.q("metadata_search") == "1") store.data.videos.filter { v ->
            r.q("casts").let { q -> q == null || v.casts.any { it["actor"].equals(q, true) } } &&
                r.q("crew").let { q -> q == null || v.crew.any { it["name"].equals(q, true) } } &&
                r.q("genres").let { q -> q == null || v.genres.any { it["keyword"].equals(q, true) || it["name"].equals(q, true) } } &&
                r.q("tags").let { q -> q == null || v.tags.any { it.equals(q, true) } }
        } else store.data.videos.filter { matches(r.q("query"), it.name, it.description) }
        page(r, found.map { videoJson(r, it, account) }, "videos")
    }
    route("GET", "/videos/(\\d+)") { r ->
        videoJson(r, video(r.id()), r.token().account)
    }
    route("GET", "/videos/(\\d+)/files") { r ->
        val v = video(r.id())
        if (!store.canWatch(r.token().account, v)) throw HttpError(403, "forbidden", "This video needs a subscription or a purchase.")
        filesJson(r, v)
    }
    route("GET", "/videos/(\\d+)/up_next") { r ->
        val account = r.token().account
        val v = video(r.id())
        val context = r.q("collection")?.toLongOrNull()?.let { store.collections[it] } ?: store.parents["v${v.id}"]?.let { top(it) }
        val list = context?.let { store.videosUnder(it) } ?: emptyList()
        list.drop(list.indexOfFirst { it.id == v.id } + 1).take(10).map { videoJson(r, it, account) }
    }
    route("GET", "/packages/(\\d+)/videos") { r ->
        val account = r.account()
        val pkg = store.pkg(r.id())?.takeIf { it.id in account.data.packages } ?: throw HttpError(404, "not_found")
        page(r, pkg.videos.map { videoJson(r, video(it), account) }, "videos")
    }
}
