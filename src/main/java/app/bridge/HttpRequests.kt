package app.bridge

import org.json.JSONObject

/** Request bodies for the page's http_request calls. */
internal object HttpRequests {
    /** GET sends no body; other methods send [data], or an empty object (a DELETE sends it only when it has keys). */
    fun build(method: String, path: String, data: JSONObject?): JSONObject? =
        if (method.equals("GET", true)) null else data ?: JSONObject()
}
