package tv.vhx.firebase

import android.os.Bundle

/**
 * Extension for Bundle to convert the payload values for video and collection IDs into long always
 */
fun Bundle.parseNotificationData(): Bundle {
    // Grab the videoId from the payload and convert it to a long
    getString(VIDEO_ID_PAYLOAD)?.let {
        // Non-numeric IDs keep the string key and add no long extra.
        val id = it.toLongOrNull()
        id?.let {
            // The bundle is changed in place, and the string is replaced by a long under a
            // different key.
            remove(VIDEO_ID_PAYLOAD)
            putLong("LaunchVideoExtra", id)
        }
    }
    // Grab the collectionID from the payload and convert it to a long
    getString(COLLECTION_ID_PAYLOAD)?.let {
        val id = it.toLongOrNull()
        id?.let {
            remove(COLLECTION_ID_PAYLOAD)
            putLong("LaunchCollectionExtra", id)
        }
    }
    // Return the updated bundle
    return this
}

/**
 * Used to control notification id.
 */
private const val FIREBASE_NOTIFICATION_ID = 12345
private const val FIREBASE_NOTIFICATION_CHANNEL_ID = "FirebaseChannelNotificationID"
private const val VIDEO_ID_PAYLOAD = "video"
private const val COLLECTION_ID_PAYLOAD = "collection"
