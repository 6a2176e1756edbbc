package tv.vhx.ui.collections

import android.view.View
import tv.vhx.api.models.item.Item

/** What a collection page's list asks its screen to do. */
sealed class CollectionActionType {
    class SelectedItem(val item: Item, val collectionId: Long?, val view: View?, val startWatching: Boolean = false) : CollectionActionType()
    class WatchTrailer(val trailerId: Long) : CollectionActionType()
    object PermissionRequired : CollectionActionType()
    object NetworkError : CollectionActionType()
}
