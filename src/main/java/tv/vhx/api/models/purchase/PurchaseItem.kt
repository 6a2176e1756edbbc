package tv.vhx.api.models.purchase

/**
 * Links an item (a video by default) to the purchase it came with.
 */
data class PurchaseItem(
    var purchaseId: Long = 0,
    var itemId: Long = 0,
    var itemType: String = "video"
)
