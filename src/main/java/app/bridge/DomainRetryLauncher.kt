/*
 * Blocks the calling thread with runBlocking until the router's suspending ensureResolved returns.
 */
package app.bridge

import app.client.config.DomainRouter
import kotlinx.coroutines.runBlocking

internal class DomainRetryLauncher(
    private val router: DomainRouter,
) : () -> Unit {
    override fun invoke() {
        runBlocking { router.ensureResolved() }
    }
}
