package tv.vhx.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import tv.vhx.api.models.video.Metadata

/**
 * Custom deserializer for metadata genres
 */
class MetadataGenreDeserializer: JsonDeserializer<Metadata.Genre> {

    /**
     * A genre arrives as an object with its name and search keyword, or as a bare string that is
     * both. Anything else gives an empty Genre instead of an error.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Metadata.Genre {
        return try {
            if (json?.isJsonObject == true) {
                val obj = json.asJsonObject
                val name = obj.get("name")?.takeUnless { it.isJsonNull }?.asString
                Metadata.Genre(name = name, keyword = obj.get("keyword")?.takeUnless { it.isJsonNull }?.asString ?: name)
            } else {
                Metadata.Genre(name = json?.asString, keyword = json?.asString)
            }
        } catch (e: Exception) {
            Metadata.Genre()
        }
    }
}
