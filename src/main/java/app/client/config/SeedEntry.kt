package app.client.config

import org.json.JSONException
import org.json.JSONObject

/**
 * A stored seed host (a bare https origin) for the domain-list fetch, with the time it was last
 * published, its consecutive failures and the time before which it should not be retried.
 */
data class SeedEntry(
    val host: String,
    val updatedAt: Long,
    val failures: Int = 0,
    val retryAt: Long = 0L,
) {
    /**
     * These keys must stay the ones fromJson reads.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("host", host)
        .put("updated_at", updatedAt)
        .put("failures", failures)
        .put("retry_at", retryAt)

    companion object {
        // Missing or non-numeric values read as an empty host and zeros, so a bare {} gives a
        // zeroed entry.
        fun fromJson(json: JSONObject): SeedEntry = SeedEntry(
            json.optString("host"),
            json.optLong("updated_at"),
            json.optInt("failures"),
            json.optLong("retry_at"),
        )
    }
}
