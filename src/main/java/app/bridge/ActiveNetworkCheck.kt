package app.bridge

import android.net.ConnectivityManager

internal class ActiveNetworkCheck(
    private val ticket: Long,
    private val manager: ConnectivityManager?,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // A stale install ticket never reports the network as ready
        if (ticket != SdkRuntime.generationCounter().get()) return false
        // Without a ConnectivityManager the network is assumed ready rather than blocking.
        return manager == null || manager.activeNetwork != null
    }
}
