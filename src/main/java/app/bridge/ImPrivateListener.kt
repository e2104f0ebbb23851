/*
 * Forwards each private IM message map to SdkRuntime.dispatchEvent as an "im_private" event, with
 * the binding, install ticket and monitor captured at construction.
 */
package app.bridge

import app.im.ConnectionMonitor

internal class ImPrivateListener(
    private val binding: SdkRuntime.BridgeBinding,
    private val ticket: Long,
    private val monitor: ConnectionMonitor,
) : (Map<String, Any?>) -> Unit {
    override fun invoke(data: Map<String, Any?>) =
        reportImPrivate(data)

    fun reportImPrivate(data: Map<String, Any?>) {
        SdkRuntime.dispatchEvent(binding, ticket, monitor, "im_private", data)
    }
}
