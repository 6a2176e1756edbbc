package tv.vhx.api.models.purchase

/**
 * The offline state of a purchase's videos: how many there are, how many are downloaded, and the
 * bytes so far.
 */
data class PurchaseInfo(
    var purchaseId: Long = 0,
    var numberOfItems: Int = 0,
    var numberOfItemsDownloaded: Int = 0,
    var currentBytes: Long = 0,
    var totalBytes: Long = 0
)
