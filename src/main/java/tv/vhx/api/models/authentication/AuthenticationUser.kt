/*
 * Holds the name, thumbnail and string id of the user returned with a sign-in reply.
 */
package tv.vhx.api.models.authentication

import tv.vhx.api.models.JSONModel
import tv.vhx.api.models.Thumbnail

data class AuthenticationUser(
    val name: String,
    val thumbnail: Thumbnail,
    val id: String
): JSONModel()
