/*
 * Holds the customer's hypermedia links decoded from the "_links" JSON object.
 */
package tv.vhx.api.models

data class CustomerLinks (
    val events: Link,
    val self: Link,
    val watching: Link,
    val watchlist: Link
)
