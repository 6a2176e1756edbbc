/*
 * Builds a Metadata.Tag whose name is the element's string value, and returns an empty tag if that
 * read fails.
 */
package tv.vhx.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import tv.vhx.api.models.video.Metadata

/**
 * Custom deserializer for metadata tags
 */
class MetadataTagDeserializer: JsonDeserializer<Metadata.Tag> {
    
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Metadata.Tag {
        return try {
            // A null element gives a tag with a null name.
            Metadata.Tag(name = json?.asString)
        } catch (e: Exception) {
            // A JSON object, for which asString throws, ends up here.
            Metadata.Tag()
        }
    }
}
