/*
 * Blocks the caller until the HTTP network is ready, and only then until ensureResolved finishes.
 */
package app.bridge

import app.client.config.DomainRouter
import kotlinx.coroutines.runBlocking

internal class WarmLauncher(
    private val router: DomainRouter,
) : () -> Unit {
    override fun invoke() {
        SdkRuntime.awaitHttpNetworkReady()
        runBlocking { router.ensureResolved() }
    }
}
