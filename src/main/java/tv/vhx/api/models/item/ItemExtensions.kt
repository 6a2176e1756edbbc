package tv.vhx.api.models.item

import tv.vhx.api.models.Thumbnail
import tv.vhx.permission.PermissionManager

val Item.nameOrEmpty: String
    get() = name ?: ""

val Item.listThumbnailOrBlank: String
    get() = (thumbnail?.medium ?: thumbnail?.small) ?: ""

val Item.isLocked: Boolean
    get() = !PermissionManager.hasPermission(this)

val Item.descriptionPlainText: String
    get() {
        // remove all html tags
        var html = description ?: ""
        html = html.replace("<[^>]+>".toRegex(), "")
        return html
    }

val Item.descriptionHtml: String
    get() {
        // first attempt to remove all html tags except anchors
        var html = description ?: ""

        // Strips every tag except <a ...> and </a>. Anchors already in the text survive for the
        // linking steps below.
        html = html.replace("<(?!/?a(?=>|\\s.*>))/?.*?>".toRegex(), "")

        // attempt to add anchor tags for any url
        val pattern1 = "(^|[^>])(?<![hH][rR][eE][fF]=[\"'])(\\bhttp[^\\s]+[^ .,:;\"'`\\r\\n\\t\\)\\]\\}<])".toRegex()
        // The preceding character must not be '>', so URLs that are already anchor text are not
        // wrapped twice. Trailing punctuation and closing brackets stay outside the link.
        html = html.replace(pattern1, "$1<a href=\"$2\">$2</a>")

        // attempt to add anchor tags for any url that starts with www
        val pattern2 = "(^|[^>/])(\\bwww[^\\s]+[^ .,:;\"'`\\r\\n\\t\\)\\]\\}<])".toRegex()
        html = html.replace(pattern2, "$1<a href=\"http://$2\">$2</a>")

        // attempt to convert line breaks into <br />
        val pattern3 = "\r?\n".toRegex()
        // Runs last because URL bodies may contain '<'. Inserting "<br />" earlier would let a URL
        // swallow it.
        html = html.replace(pattern3, "<br />")

        return html
    }
