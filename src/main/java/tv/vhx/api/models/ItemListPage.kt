/*
 * One page of list results; count and total stay -1 until set.
 */
package tv.vhx.api.models

data class ItemListPage<T> (
        var count: Int = -1,
        var total: Int = -1,
        var links: ListLinks? = null,
        var items: List<T> = arrayListOf()
) {

    val uri: String
        get() = links?.self?.href ?: ""
}
