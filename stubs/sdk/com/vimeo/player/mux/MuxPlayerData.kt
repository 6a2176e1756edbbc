// Stand-in for the player SDK's Mux video analytics data (com.vimeo.player.mux.MuxPlayerData): it
// keeps the property key and the player and video details it is given.
package com.vimeo.player.mux

class MuxPlayerData private constructor(val propertyKey: String) {
    var playerName: String? = null
    var playerVersion: String? = null
    var subPropertyId: String? = null
    var viewerUserId: String? = null
    var videoContentType: String? = null
    var videoSeries: String? = null

    companion object {
        /** Data for this Mux property, or null without a key. */
        fun forPropertyKey(propertyKey: String?): MuxPlayerData? =
            propertyKey?.takeIf { it.isNotEmpty() }?.let { MuxPlayerData(it) }
    }
}
