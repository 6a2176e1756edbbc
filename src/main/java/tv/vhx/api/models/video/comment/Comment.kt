/*
 * Holds one video comment as Gson maps it from API JSON, with the author and the replies kept in
 * the embedded object and read through the customer and replies properties. The Item members pass
 * through: name and thumbnail come from the author, and description is the comment text. To go
 * into a Parcel, the comment writes the byte length and then the bytes of toJsonFormat(). CREATOR
 * reads them back in the same order and rebuilds the comment with Gson.
 */
package tv.vhx.api.models.video.comment

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.Date
import tv.vhx.VHXApplication
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.JSONModel
import tv.vhx.api.models.SimpleCustomer
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.item.Item

data class Comment (
        @SerializedName("_links")
        var links: CommentLinks,
        override val id: Long,
        @SerializedName("_embedded")
        private var embedded: CommentEmbedded,
        @SerializedName("video_id")
        val videoId: Int,
        var content: String,
        @SerializedName("comments_count")
        var numberOfReplies: Int,
        @SerializedName("created_at")
        override val createdAt: Date,
        @SerializedName("additional_images")
        override var additionalImages: AdditionalImages? = null,
        @SerializedName("updated_at")
        override val updatedAt: Date
) : JSONModel(), Item, Parcelable {

    /**
     * Compares the author id as text with the stored user id, so customer id 42 matches only the
     * string "42".
     */
    val currentUserIsOwner: Boolean
        get() = customer.id.toString() == VHXApplication.preferences.userId

    override val name: String
        get() = customer.name

    override val description: String?
        get() = content

    override val thumbnail: Thumbnail?
        get() = customer.thumbnail

    /**
     * Reads and writes go straight to embedded, so a copy() made from this data class shares the
     * same reply list holder.
     */
    var replies: List<Comment>?
        get() = embedded.comments
        set(replies) {
            embedded.comments = replies
        }

    var customer: SimpleCustomer
        get() = embedded.customer
        set(value) {
            embedded.customer = value
        }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The byte count goes first so that createFromParcel can size its buffer before it reads
        // the array.
        val json = toJsonFormat().toByteArray()
        dest.writeInt(json.size)
        dest.writeByteArray(json)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Comment> {
        override fun createFromParcel(parcel: Parcel): Comment {
            val jsonLength = parcel.readInt()
            val json = ByteArray(jsonLength)
            // The buffer must be exactly jsonLength bytes to match what writeByteArray wrote.
            parcel.readByteArray(json)
            // Both toByteArray() and String(ByteArray) use UTF-8 by Kotlin default, so the text
            // round-trips.
            return Gson().fromJson(String(json), Comment::class.java)
        }

        override fun newArray(size: Int): Array<Comment?> {
            return arrayOfNulls(size)
        }
    }

}
