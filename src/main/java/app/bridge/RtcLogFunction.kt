/*
 * Exposes diagnostics.logRtc as a (String) -> Unit, passing each message through unchanged.
 */
package app.bridge

import app.feed.NativeDiagnostics

internal class RtcLogFunction(
    private val diagnostics: NativeDiagnostics,
) : (String) -> Unit {
    override fun invoke(message: String) = logRtc(message)

    fun logRtc(message: String) = diagnostics.logRtc(message)
}
