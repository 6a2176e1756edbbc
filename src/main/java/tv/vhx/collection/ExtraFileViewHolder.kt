/*
 * Renders one extra file as a list row and opens it when tapped. bind fills the row from an
 * ExtraFile with a thumbnail or, lacking one, the file format as text, a lock icon when
 * PermissionManager denies access, the title and the description. Its click handler checks
 * permission again, then either logs an EXTRA_VIEWED event and hands the file to
 * DefaultClickHandler, or passes it to onForbiddenAction. clear blanks the texts and hides
 * thumbnail and format label so a reused row starts empty.
 */
package tv.vhx.collection

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import java.security.InvalidParameterException

import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.permission.PermissionManager
import tv.vhx.util.imaging.GlideApp

/**
 * screen tags the analytics event sent on each permitted click; onForbiddenAction receives files
 * the user may not open.
 */
class ExtraFileViewHolder(
        view: View,
        private val screen: Screen,
        val onForbiddenAction: (ExtraFile) -> Unit
) : RecyclerView.ViewHolder(view) {

    fun bind(extraFile: ExtraFile) {
        // Thumbnail and format label share one slot and exactly one is shown; INVISIBLE rather
        // than GONE keeps the row's layout the same either way.
        if (extraFile.listThumbnailOrBlank.isNotBlank()) {
            GlideApp.with(itemView.context.applicationContext).load(extraFile.listThumbnailOrBlank)
                    .into(itemView.findViewById<AppCompatImageView>(R.id.thumbnail))
            itemView.findViewById<AppCompatImageView>(R.id.thumbnail).visibility = View.VISIBLE
            itemView.findViewById<AppCompatTextView>(R.id.extension).visibility = View.INVISIBLE
        } else {
            // A format of pdf shows as .pdf.
            itemView.findViewById<AppCompatTextView>(R.id.extension).text = ".${extraFile.format}"
            itemView.findViewById<AppCompatImageView>(R.id.thumbnail).visibility = View.INVISIBLE
            itemView.findViewById<AppCompatTextView>(R.id.extension).visibility = View.VISIBLE
        }
        itemView.findViewById<ImageView>(R.id.lock).visibility =
                if (PermissionManager.hasPermission(extraFile)) View.INVISIBLE else View.VISIBLE
        itemView.findViewById<AppCompatTextView>(R.id.title).text = extraFile.name
        itemView.findViewById<AppCompatTextView>(R.id.description).text = extraFile.description
        // Permission is read again inside the listener, so a tap acts on the state at that moment,
        // not at bind time.
        itemView.setOnClickListener {
            if (PermissionManager.hasPermission(extraFile)) {
                AnalyticsClient.sendEvent(PlatformEventType.EXTRA_VIEWED, screen, objectId = extraFile.id)
                DefaultClickHandler.handleClick(itemView.context, extraFile)
            } else {
                onForbiddenAction.invoke(extraFile)
            }
        }
    }

    fun clear() {
        itemView.findViewById<AppCompatTextView>(R.id.extension).text = ""
        itemView.findViewById<AppCompatTextView>(R.id.extension).visibility = View.INVISIBLE
        itemView.findViewById<AppCompatImageView>(R.id.thumbnail).visibility = View.INVISIBLE
        itemView.findViewById<AppCompatTextView>(R.id.title).text = ""
        itemView.findViewById<AppCompatTextView>(R.id.description).text = ""
    }

    companion object DefaultClickHandler {

        /**
         * Opens the source link in whatever app handles ACTION_VIEW for that URI; a file with no
         * links, source or href does nothing.
         */
        fun handleClick(context: Context, extraFile: ExtraFile) {
            if (context is Application) {
                throw InvalidParameterException("Context can't be Application as we need to launch an Activity")
            }
            val href = extraFile.links?.source?.href
            if (href != null) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(href)).apply {
                    // NEW_TASK lets startActivity work from a context that is not an Activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, R.string.general_actions_download_not_supported_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
