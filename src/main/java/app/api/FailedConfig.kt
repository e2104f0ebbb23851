package app.api

/**
 * A snapshot of the route a request was sent on: its base URL, the route sequence number and the
 * discovery generation. A request that fails hands its snapshot back to the retry predicate.
 */
data class FailedConfig(
    val baseUrl: String,
    val seq: Long = 0L,
    val generation: Long = 0L,
) {
    /**
     * Only the base URL, so two snapshots of one route share a key even when seq or generation
     * differ.
     */
    val routeKey: String get() = baseUrl

    fun baseUrl(): String = baseUrl

    /** Differs whenever the route changed: another base URL, sequence or generation. */
    fun configId(): String = "$generation/$seq/$baseUrl"
}
