/*
 * Holds up to four optional search terms, any of which may be null, and turns each page request
 * into one product video search that uses all four. It writes them to a parcel, so the source can
 * be rebuilt from a fragment's arguments.
 */
package tv.vhx.tv.data

import android.os.Parcel
import android.os.Parcelable
import io.reactivex.Single
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.util.download.manager.productApiClient

/**
 * The videos that match a cast member, crew member, genre or tag.
 */
class MetadataSearchVideoDataSource(
    private val actor: String?,
    private val crewName: String?,
    private val genreKeyword: String?,
    private val tag: String?
) : PagedDataSource {

    override fun getPage(page: Int): Single<out ItemListPage<out Item>> =
        productApiClient.searchForVideos(actor, crewName, genreKeyword, tag, page)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Written in the same order that createFromParcel reads them back. Changing one order
        // without the other would swap the terms.
        parcel.writeString(actor)
        parcel.writeString(crewName)
        parcel.writeString(genreKeyword)
        parcel.writeString(tag)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<MetadataSearchVideoDataSource> {
        override fun createFromParcel(parcel: Parcel) =
            MetadataSearchVideoDataSource(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString())

        override fun newArray(size: Int) = arrayOfNulls<MetadataSearchVideoDataSource>(size)
    }
}
