package app.bridge

import app.client.config.DomainRouter

/**
 * Hands AuthManager the resource base URL, a separate router value from the API routeKey.
 */
internal class ResourceBaseUrlSupplier(
    private val router: DomainRouter,
) : () -> String {
    /**
     * Returns the router's resourceBaseUrl, read fresh on each call.
     */
    override fun invoke(): String = router.resourceBaseUrl
}
