package tv.vhx.api

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type
import java.util.regex.Pattern
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.ListLinks
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video

/**
 * Container for custom JSON deserializers
 */
abstract class CustomJsonDeserializers {

    companion object {

        /** Shared instance for API client's Gson */
        private val gson: Gson = RestClient.getBaseGsonBuilder().create()

        /**
         * Returns null for a missing key, so the optional fields below fall back to their
         * defaults.
         */
        private fun JsonObject.getOrNull(key: String): JsonElement? = if (has(key)) get(key) else null

    }

    /**
     *
     * Custom deserializer for paged item lists.
     * For the supported list types each item's class is picked from its `type` field;
     * any other list type is deserialized as its declared item class.
     *
     */
    class ItemListPageDeserializer: JsonDeserializer<ItemListPage<out Item>> {

        companion object {

            /**
             * Item list types whose items are deserialized by their `type` field
             * instead of by the declared item class.
             */
            private val supportedClasses = setOf(Collection::class.java, Video::class.java, Product::class.java, Item::class.java)

        }


        /**
         * The items' class comes from the declared list type, and unknown item classes are
         * skipped.
         */
        override fun deserialize(jsonElement: JsonElement, type: Type, jsonDeserializationContext: JsonDeserializationContext): ItemListPage<out Item> {

            val json = jsonElement.asJsonObject
            var count = 0
            var total = 0
            var links: ListLinks? = null
            var embedded: JsonElement? = null

            // Container for all the items that will be added to the base item list
            val items = ArrayList<Item>()

            json.getOrNull("count")?.let { element ->
                count = element.asInt
            }
            json.getOrNull("total")?.let { element ->
                total = element.asInt
            }

            json.getOrNull("_links")?.let { element ->
                links = gson.fromJson(element, ListLinks::class.java)
            }

            // The items are embedded under _embedded.
            embedded = json.getOrNull("_embedded")

            // A parameterised type prints as "ItemListPage<tv.vhx.api.models.video.Video>". The
            // regex keeps only the name inside the brackets, "tv.vhx.api.models.video.Video".
            val itemListType = type.toString()
            val itemClassName = itemListType.replace("[^<]*<([^>]+)>".toRegex(), "$1")
            val classNames = ItemListPageDeserializer.supportedClasses.map { it.name }
            val handled = itemClassName in classNames

            // Only the first array inside _embedded is read
            embedded?.asJsonObject?.entrySet()?.firstOrNull { it.value.isJsonArray }?.let { result ->
                val elements = result.value

                // Looks in a collection's link for a numeric id after "collections/".
                val regexStart = "collections/"
                val regexEnd = "[0-9]+"
                val pattern = Pattern.compile("$regexStart$regexEnd")

                val array = elements.asJsonArray
                array.forEach { element ->
                    val obj = element.asJsonObject

                    // When handling many different types of items, we need to do a little bit more work
                    // in order to determine which item type a given object should generate.
                    // We'll default by checking if the JSON object has a `type` string, and then we'll
                    // work with that.
                    if (handled) {
                        val item: Item?

                        val type = obj.getOrNull("type")

                        // "video" and "file" get their own classes. Any other type, including a
                        // missing one, is read as a Collection.
                        when (type?.asString) {

                            "video" -> {
                                item = gson.fromJson(obj, Video::class.java)
                                items.add(item)
                                return@forEach
                            }

                            "file" -> {
                                val file = gson.fromJson(obj, ExtraFile::class.java)
                                items.add(file)
                                return@forEach
                            }

                        }

                        item = gson.fromJson(obj, Collection::class.java)
                        // A collection without an id takes it from its link, or else gets a negative hash
                        if (item.id == 0L) {
                            var foundId: String? = null

                            // The self link is tried first, then the items link.
                            val self = item.links.self
                            if (self?.href?.isNotEmpty() == true) {
                                foundId = self.href
                            }

                            if (foundId?.isNotEmpty() != true) {
                                val itemsLink = item.links.items
                                if (itemsLink?.href?.isNotEmpty() == true) {
                                    foundId = itemsLink.href
                                }
                            }

                            val matcher = pattern.matcher(foundId ?: "")
                            val id = if (matcher.find()) {
                                matcher.group().replace(regexStart, "").toLong()
                            } else {
                                // Falls back to the link's hash, or to the item's hash when there
                                // is no link. The result is never positive, so it can't clash with
                                // a positive server id.
                                val fallback = foundId?.hashCode()?.hashCode() ?: item.hashCode()
                                (-Math.abs(fallback)).toLong()
                            }

                            item.id = id
                        }

                        items.add(item)

                    } else {

                        // Other list types are read into the class named by the type argument. A
                        // failed lookup or cast is printed, and only that element is dropped.
                        try {
                            val clazz = Class.forName(itemClassName)
                            val item = gson.fromJson(obj, clazz) as Item
                            items.add(item)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            }

            // Now that we have parsed all the immediate item-related information, we can create the container
            // and generate the item list that will be returned
            val list = ItemListPage<Item>()

            // Both stay 0 when the response leaves them out.
            list.count = count
            list.total = total

            list.links = links
            list.items = items

            return list
        }
    }

}
