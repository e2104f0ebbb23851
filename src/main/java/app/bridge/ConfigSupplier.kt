/*
 * Returns the router's currentRoute as a FailedConfig, read anew on each invocation.
 */
package app.bridge

import app.api.FailedConfig
import app.client.config.DomainRouter

internal class ConfigSupplier(
    private val router: DomainRouter,
) : () -> FailedConfig {
    override fun invoke(): FailedConfig = router.currentRoute
}
