package app.bridge

import org.json.JSONObject

/** Request bodies for the page's http_request calls. */
internal object HttpRequests {
    /** GET and DELETE send no body; other methods send [data], or an empty object. */
    fun build(method: String, path: String, data: JSONObject?): JSONObject? =
        if (method.equals("GET", true) || method.equals("DELETE", true)) null else data ?: JSONObject()
}
