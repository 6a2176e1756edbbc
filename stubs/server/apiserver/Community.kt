// Stand-in for the platform's REST API server: video comments, the help center and support
// requests, and the analytics collector.
package apiserver

private fun ApiServer.commentJson(r: Req, c: CommentData, withReplies: Boolean): Map<String, Any?> {
    val author = store.accounts.firstOrNull { it.data.id == c.customer }?.data
    val replies = store.comments.filter { it.parent == c.id }
    return mapOf(
        "id" to c.id, "video_id" to c.video, "content" to c.content, "comments_count" to replies.size,
        "created_at" to c.createdAt, "updated_at" to c.createdAt,
        "_links" to mapOf("self" to link("${r.base}/comments/${c.id}"), "video" to link("${r.base}/videos/${c.video}")),
        "_embedded" to mapOf(
            "customer" to mapOf("id" to c.customer, "name" to author?.name, "thumbnail" to images(r.base, author?.image ?: "grey")),
            "comments" to if (withReplies) replies.map { commentJson(r, it, false) } else null
        )
    )
}

private fun ApiServer.comment(id: Long) = store.comments.firstOrNull { it.id == id } ?: throw HttpError(404, "not_found", "No comment $id.")

private fun articleJson(a: Article) = mapOf("id" to a.id, "title" to a.title, "body" to a.body, "label_names" to a.labelNames)

fun ApiServer.communityRoutes() {
    route("GET", "/videos/(\\d+)/comments") { r ->
        r.token()
        val id = video(r.id()).id
        page(r, store.comments.filter { it.video == id && it.parent == null }.reversed().map { commentJson(r, it, true) }, "comments")
    }
    route("GET", "/comments/(\\d+)") { r ->
        r.token()
        commentJson(r, comment(r.id()), true)
    }
    route("POST", "/comments") { r ->
        val account = r.account()
        val videoId = r.field("video")?.let { Regex("/videos/(\\d+)").find(it) }?.groupValues?.get(1)?.toLong()
            ?: throw HttpError(422, "invalid_video", "Give the video's href.")
        // A reply to a reply joins the thread of the comment it answers.
        val parent = r.field("comment")?.let { Regex("/comments/(\\d+)").find(it) }?.let { comment(it.groupValues[1].toLong()) }
            ?.let { it.parent ?: it.id }
        val content = r.field("content")?.trim()
        if (content.isNullOrEmpty()) throw HttpError(422, "invalid_content", "A comment can't be empty.")
        val created = CommentData((store.comments.maxOfOrNull { it.id } ?: 0) + 1, video(videoId).id, parent,
            account.data.id, content, formatDate())
        store.comments += created
        Res(201, commentJson(r, created, true))
    }
    route("DELETE", "/comments/(\\d+)") { r ->
        val account = r.account()
        val c = comment(r.id())
        if (c.customer != account.data.id) throw HttpError(403, "forbidden", "Only the author can delete a comment.")
        store.comments.removeAll { it.id == c.id || it.parent == c.id }
        null
    }
    route("POST", "/comments/(\\d+)/report") { r ->
        r.token()
        // Reporting only checks that the comment exists and then stores nothing, so a report has
        // no effect here.
        comment(r.id())
        null
    }
    route("GET", "/help_center/categories/(\\d+)/sections") { r ->
        mapOf("sections" to store.data.sections.filter { it.category == r.id() }.map { mapOf("id" to it.id, "name" to it.name) })
    }
    route("GET", "/help_center/sections/(\\d+)/articles") { r ->
        mapOf("articles" to store.data.articles.filter { it.section == r.id() }.map(::articleJson))
    }
    route("GET", "/help_center/articles/(\\d+)") { r ->
        mapOf("article" to articleJson(store.data.articles.firstOrNull { it.id == r.id() } ?: throw HttpError(404, "not_found")))
    }
    route("POST", "/support/requests") { r ->
        val request = r.json.takeIf { it.isJsonObject }?.asJsonObject
        if (request?.get("subject")?.takeIf { it.isJsonPrimitive }?.asString.isNullOrBlank() ||
            request?.get("description")?.takeIf { it.isJsonPrimitive }?.asString.isNullOrBlank()
        ) throw HttpError(422, "subject and description are required")
        val id = store.supportRequests.size + 1L
        store.supportRequests += mapOf("id" to id, "request" to request)
        Res(201, mapOf("id" to id))
    }
    // Analytics events are accepted and dropped: the body is never read, and the answer is always
    // an empty object.
    route("POST", "/events") { _ -> emptyMap<String, Any>() }
}
