package app.bridge

import app.api.FailedConfig
import app.client.config.DomainRouter
import kotlinx.coroutines.runBlocking

internal class RouteRecoveryHandler(
    private val router: DomainRouter,
) : (FailedConfig, Long) -> Boolean {
    override fun invoke(failedConfig: FailedConfig, budgetMillis: Long): Boolean =
        recoverRoute(failedConfig, budgetMillis)

    /**
     * Blocks the calling thread until recovery finishes; budgetMillis bounds the time the router
     * may spend on it.
     */
    fun recoverRoute(failedConfig: FailedConfig, budgetMillis: Long): Boolean =
        runBlocking { router.recover(failedConfig, budgetMillis) }
}
