package app.bridge

internal class NetworkReadyWaiter : () -> Unit {
    override fun invoke() = awaitNetworkReady()

    /**
     * Blocks the calling thread until SdkRuntime reports the HTTP network ready.
     */
    fun awaitNetworkReady() = SdkRuntime.awaitHttpNetworkReady()
}
