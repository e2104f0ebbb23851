package app.bridge

import android.content.Context
import app.auth.AuthManager
import app.auth.TokenStore
import app.client.config.DomainRouter
import com.zb.live.sdk.LiveConfig
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendStandIn

/**
 * The networking part of SdkRuntime.initialize, built with the same arguments (names from
 * SdkRuntime in the comments): token store, domain router (discovery from seedDomain) and auth.
 */
internal class RuntimeWiring(backend: BackendStandIn, seedDomain: String = backend.baseUrls[0]) : Closeable {
    val context: Context = RuntimeEnvironment.getApplication()
    val config = LiveConfig("app-demo-01", "host-1001", "s3cret-demo-01", false, seedDomain)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Stored tokens for this app and host are restored before the router and auth are built.
     */
    val tokenStore = TokenStore(context).apply { restore(config.appId, config.hostUid) }
    val router = DomainRouter(
        context, config.apiBaseUrl, !config.debuggable,
        {}, {}, { true }, // networkReady, updateResourceDomain, canProbeInvalidatedRoute
        scope, config.seedDomain,
    )
    val auth = AuthManager(
        config, tokenStore,
        { router.routeKey }, // packageSessionKey
        { router.resourceBaseUrl }, // deviceId
        { router.ensureResolved() }, // warmPackages = awaitReady
        { runBlocking { router.ensureResolved() } }, // warmResources
        null, null, // applyServerConfig, persistConfig: metrics and IM, other areas
        { router.currentRoute }, // baseUrlSupplier
        { failed, budget -> runBlocking { router.recover(failed, budget) } }, // onDomainUpdateFailed = retry
    )

    override fun close() {
        // The route is invalidated, then background discovery work on scope is cancelled.
        router.invalidate()
        scope.cancel()
    }
}
