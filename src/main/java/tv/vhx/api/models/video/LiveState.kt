package tv.vhx.api.models.video

/**
 * Marks a String that holds a live status as the API sends it (VHXVideoInfo.LiveStatus.fromString).
 */
@Retention(AnnotationRetention.SOURCE)
annotation class LiveState
