package tv.vhx.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import tv.vhx.api.models.collection.CollectionType

/**
 * Custom deserializer for collection types
 */
class CollectionTypeDeserializer: JsonDeserializer<CollectionType> {

    /**
     * The API sends the type in lower case ("series"). An unknown or missing type is GENERIC.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): CollectionType {
        val name = try { json?.asString } catch (e: Exception) { null }
        return CollectionType.values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: CollectionType.GENERIC
    }
}
