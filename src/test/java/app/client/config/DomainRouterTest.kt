/*
 * Tests DomainRouter against two backend nodes, a and b: discovery with health probes, reuse of a
 * cached list when every entry point fails, failover of a GET to another node, and the debuggable
 * shortcut. Each rig is a RuntimeWiring with its own seed domain. Rigs are collected so stop
 * closes every router and scope before the backend shuts down.
 */
package app.client.config

import app.bridge.RuntimeWiring
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.WalletBalance
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class DomainRouterTest {
    private val backend = BackendStandIn.start(2)
    private val rigs = ArrayList<RuntimeWiring>()
    private val a get() = backend.baseUrls[0]
    private val b get() = backend.baseUrls[1]

    private fun rig(seedDomain: String) = RuntimeWiring(backend, seedDomain).also { rigs += it }

    @After fun stop() {
        rigs.forEach { it.close() }
        backend.close()
    }

    @Test fun discoveryFromTheSeedDomainProbesHealth() = runBlocking {
        backend.stop(a)
        val rig = rig(seedDomain = b)
        rig.router.ensureResolved()
        // node-a comes first by priority but fails its health probe; resources take the first by priority.
        assertEquals(listOf(b, a), listOf(rig.router.routeKey, rig.router.resourceBaseUrl))
        // The stored list keeps priority order with the unhealthy node a first; health only
        // decides the chosen route.
        val store = SharedPrefsClientConfigStore(rig.context)
        assertEquals(listOf(a, b), store.loadDomains()!!.apiDomains.map { it.baseUrl })
    }

    @Test fun cachedListIsReusedWhileValid() = runBlocking {
        // The first rig resolves while a is up, which leaves the domain list in shared
        // preferences, and then closes.
        rig(seedDomain = a).apply { router.ensureResolved() }.close()
        backend.stop(a) // the seed host and every other entry point fail now
        // Emptying the stored seed domains leaves the cached list as the second rig's only source.
        val store = SharedPrefsClientConfigStore(rigs[0].context).apply { saveSeedDomains(emptyList()) }
        val rig = rig(seedDomain = a)
        rig.router.ensureResolved()
        assertEquals(b, rig.router.routeKey)
        val list = store.loadDomains()!!
        val now = System.currentTimeMillis()
        // If the second argument is read as the save time: a list 86,399 s old is still valid and
        // one 86,400 s (24 h) old is not. A list checked at its expiresAt, given in seconds, is no
        // longer valid.
        assertTrue(DomainRouter.validity(list, now - 86_399_000L, now))
        assertFalse(DomainRouter.validity(list, now - 86_400_000L, now))
        assertFalse(DomainRouter.validity(list, now, list.expiresAt * 1000))
    }

    @Test fun failoverReplaysTheGetOnAnotherHealthyDomain() = runBlocking {
        val rig = rig(seedDomain = a)
        rig.auth.ensureValidAccessToken()
        val first = rig.router.routeKey
        // Whichever node served the token is stopped, so the wallet GET must be replayed on the
        // other one.
        backend.stop(first)
        assertEquals(WalletBalance(1200, 0), rig.auth.fetchWalletBalance())
        assertEquals(if (first == a) b else a, rig.router.routeKey)
    }

    @Test fun debuggableConfigUsesTheTestApiDirectly() = runBlocking {
        val config = LiveConfig("app-demo-01", "host-1001", debuggable = true)
        // The third argument is false for a debuggable config, and the test expects the route to
        // be the fixed test API with no discovery.
        val router = DomainRouter(SharedPrefsClientConfigStore(RuntimeEnvironment.getApplication()), config.apiBaseUrl, !config.debuggable)
        router.ensureResolved()
        assertEquals("https://test-api.example", router.routeKey)
    }
}
