package app.bridge

import app.api.FailedConfig
import app.client.config.DomainRouter
import kotlinx.coroutines.runBlocking

internal class FailedUpdateHandler(
    private val router: DomainRouter,
) : (FailedConfig, Long) -> Boolean {
    override fun invoke(failedConfig: FailedConfig, expectedGeneration: Long): Boolean =
        retryFailedUpdate(failedConfig, expectedGeneration)

    /**
     * Blocks the calling thread until recovery finishes; expectedGeneration is passed through so
     * the router can compare generations.
     */
    fun retryFailedUpdate(failedConfig: FailedConfig, expectedGeneration: Long): Boolean =
        runBlocking { router.recover(failedConfig, expectedGeneration) }
}
