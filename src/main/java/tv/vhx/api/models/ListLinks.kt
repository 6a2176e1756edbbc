/*
 * Holds the self, first, previous, next and last links of a paged list.
 */
package tv.vhx.api.models

data class ListLinks(
    val self: Link,
    val first: Link,
    val prev: Link,
    val next: Link,
    val last: Link
)
