package tv.vhx.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import tv.vhx.api.models.video.comment.Comment

/**
 * Call-based services on the private-token client.
 */
interface LegacyApiServices {

    /**
     * Params: "video" (video href), "content" and, for a reply, "comment" (parent comment href).
     */
    @POST("/comments")
    fun postComment(@Body _params: Map<String, String>): Call<Comment>
}
