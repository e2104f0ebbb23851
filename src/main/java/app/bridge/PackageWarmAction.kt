/*
 * Warms a package target, then commits its update only if the captured install ticket still
 * matches the current generation.
 */
package app.bridge

import app.log.Logger
import app.packages.WarmTarget
import kotlinx.coroutines.CoroutineScope

internal class PackageWarmAction(
    private val target: WarmTarget,
    private val ticket: Long,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Errors from warm or commitUpdate are logged verbosely, never rethrown.
        runCatching {
            target.warm()
            // Only commit when no newer install has started meanwhile
            if (ticket == SdkRuntime.generationCounter().get()) {
                target.commitUpdate()
            }
        }.onFailure { error ->
            Logger.v("SdkRuntime", "package warm/silent update failed: ${error.message}")
        }
    }
}
