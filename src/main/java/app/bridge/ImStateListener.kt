package app.bridge

import app.im.ConnectionMonitor

/**
 * Carries the install ticket so dispatch can be tied to the install that registered this listener.
 */
internal class ImStateListener(
    private val binding: SdkRuntime.BridgeBinding,
    private val ticket: Long,
    private val monitor: ConnectionMonitor,
) : (ConnectionMonitor.State) -> Unit {
    /**
     * Each state change is converted by SdkRuntime.im before dispatch as an "im_state" event.
     */
    override fun invoke(state: ConnectionMonitor.State) = reportImState(state)

    fun reportImState(state: ConnectionMonitor.State) {
        SdkRuntime.dispatchEvent(
            binding,
            ticket,
            monitor,
            "im_state",
            SdkRuntime.im(state)
        )
    }
}
