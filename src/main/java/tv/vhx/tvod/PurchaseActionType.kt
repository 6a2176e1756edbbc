package tv.vhx.tvod

import android.view.View
import tv.vhx.api.models.item.Item

/** What a purchase's page asks its screen to do. */
sealed class PurchaseActionType {
    object StartWatching : PurchaseActionType()
    class SelectedItem(val view: View, val position: Int, val items: List<Item>) : PurchaseActionType()
    object NetworkError : PurchaseActionType()
}
