package tv.vhx.api.models.item

import tv.vhx.api.models.video.Metadata

/**
 * A stand-in for the Video and Collection classes for sharing common metadata properties and computations.
 */
interface MetadataHolder {

    /**
     * These lists may be null. hasInteractiveMetadata treats null and empty alike and ignores
     * metadata, ratings and releaseDates.
     */
    var cast: List<Metadata.CastMember>?
    var crew: List<Metadata.CrewMember>?
    var genres: List<Metadata.Genre>?
    var metadata: Metadata.General?
    var ratings: List<Metadata.Rating>?
    var releaseDates: List<Metadata.ReleaseDate>?
    var tags: List<Metadata.Tag>?

    val hasInteractiveMetadata: Boolean
        get() = !genres.isNullOrEmpty() || !tags.isNullOrEmpty() || !cast.isNullOrEmpty() || !crew.isNullOrEmpty()
}
