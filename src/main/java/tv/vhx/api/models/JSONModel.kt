/*
 * Base class letting any subclass serialize its own fields to JSON with Gson.
 */
package tv.vhx.api.models

import com.google.gson.Gson

open class JSONModel {

    fun toJsonFormat(): String {
        return Gson().toJson(this)
    }
}
