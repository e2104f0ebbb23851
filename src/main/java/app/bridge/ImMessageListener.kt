/*
 * Forwards each incoming IM message map to SdkRuntime.dispatchEvent as an "im_message" event, with
 * the binding, install ticket and monitor captured at construction.
 */
package app.bridge

import app.im.ConnectionMonitor

internal class ImMessageListener(
    private val binding: SdkRuntime.BridgeBinding,
    private val ticket: Long,
    private val monitor: ConnectionMonitor,
) : (Map<String, Any?>) -> Unit {
    override fun invoke(data: Map<String, Any?>) =
        reportImMessage(data)

    fun reportImMessage(data: Map<String, Any?>) {
        SdkRuntime.dispatchEvent(binding, ticket, monitor, "im_message", data)
    }
}
