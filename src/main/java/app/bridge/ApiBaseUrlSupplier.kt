/*
 * Returns the router's current routeKey each time it is invoked.
 */
package app.bridge

import app.client.config.DomainRouter

internal class ApiBaseUrlSupplier(
    private val router: DomainRouter,
) : () -> String {
    override fun invoke(): String = router.routeKey
}
