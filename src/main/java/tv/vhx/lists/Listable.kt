/*
 * Each row in the list is either a wrapped API item or the empty-state placeholder.
 */
package tv.vhx.lists

sealed class Listable {
    class Item(val item: tv.vhx.api.models.item.Item): Listable()
    object EmptyState: Listable()
}
