package app.api

/**
 * A failed API call: [code] is the reply's business code (or the HTTP status when the reply has
 * none), [status] the HTTP status, 0 when there was no reply.
 */
class ApiException @JvmOverloads constructor(
    val code: Int,
    message: String,
    val status: Int = 0,
) : Exception(message) {
    /**
     * The same value as code, under a second name.
     */
    val errorCode: Int get() = code
}
