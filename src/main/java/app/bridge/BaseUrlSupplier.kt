/*
 * Returns router.routeKey as read at call time, not at construction.
 */
package app.bridge

import app.client.config.DomainRouter

internal class BaseUrlSupplier(
    private val router: DomainRouter,
) : () -> String {
    override fun invoke(): String = router.routeKey
}
