/*
 * Suspends until the router's ensureResolved completes; its errors reach the caller.
 */
package app.bridge

import app.client.config.DomainRouter

internal class ReadyWarmAction(
    private val router: DomainRouter,
) {
    suspend operator fun invoke() {
        router.ensureResolved()
    }
}
