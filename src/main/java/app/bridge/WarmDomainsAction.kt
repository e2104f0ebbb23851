/*
 * Resolves the router's domains once, treating ordinary failures as non-fatal and logging them at
 * debug level.
 */
package app.bridge

import app.client.config.DomainRouter
import app.log.Logger
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

internal class WarmDomainsAction(
    private val router: DomainRouter,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            router.ensureResolved()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Logger.d(
                "SdkRuntime",
                "domain initialization failed; request may retry: ${error.message}",
                error
            )
        }
    }
}
