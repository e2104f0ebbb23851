package app.bridge

import android.net.ConnectivityManager
import app.browser.walletBalanceOrZero
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveTheme
import com.zb.live.sdk.WalletBalance
import com.zb.live.sdk.enterLiveModuleIfNeeded
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import runtime.LiveVersionInfo
import stubs.backend.BackendStandIn
import stubs.im.ChatClient

/** SdkRuntime as LiveSDK, the container and the bridge drive it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SdkRuntimeTest {
    private lateinit var backend: BackendStandIn
    private val app = RuntimeEnvironment.getApplication()
    private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()

    private val cm get() = app.getSystemService(ConnectivityManager::class.java)!!

    private fun config(hostUid: String = "host-1001", secret: String = "s3cret-demo-01") =
        LiveConfig("app-demo-01", hostUid, secret, false, backend.baseUrls[0])

    @Before fun start() {
        backend = BackendStandIn.start()
        // The device is online: its default network is validated.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, validatedCapabilities())
        // The runtime hands its IM connection to the next one; one left from an earlier test is
        // signed in elsewhere (kicked), so each test's runtime connects its own.
        ChatClient("im-demo#live").apply { login("im_501", "elsewhere"); logout() }
    }

    @After fun stop() = backend.close()

    /** LiveSDK.initialize: the runtime, then the container's bridge emitter. */
    private fun initialize(config: LiveConfig = config()) {
        SdkRuntime.initialize(app, config, LiveTheme.LIGHT)
        events.clear()
        SdkRuntime.setBridgeEmitter { event, data -> events += event to data }
    }

    private fun imStates() = events.filter { it.first == "im_state" }.map { it.second }

    /**
     * ZERO runs only tasks already due, so delayed main-looper work is never reached by advancing
     * the clock.
     */
    private fun await(what: String, condition: () -> Boolean) = awaitMain(what, Duration.ZERO, condition)

    /** LiveSDK.getWalletBalance, with the callback's balance returned. */
    private fun walletBalance(): WalletBalance? {
        // The array tells "not delivered yet" apart from a delivered null balance.
        var delivered: Array<WalletBalance?>? = null
        // This follows getWalletBalance: the fetch runs on IO and the result is delivered on main.
        SdkRuntime.dispatcher.launch(Dispatchers.IO) {
            val result = runCatching { SdkRuntime.requireAuth().fetchWalletBalance() }
            withContext(Dispatchers.Main) { delivered = arrayOf(walletBalanceOrZero(result)) }
        }
        await("wallet callback") { delivered != null }
        return delivered!![0]
    }

    @Test fun initializeResolvesLogsInAndConnectsExistingIm() {
        initialize()
        // The container's module entry: recorded after the first-use login, then IM for the existing account.
        runBlocking { enterLiveModuleIfNeeded(LiveVersionInfo("1.6.1", "2.0.0", 200L)) }
        assertEquals(backend.baseUrls[0], SdkRuntime.domainRouter.routeKey)
        assertEquals("1.6.1", backend.api.moduleEnters.single().getString("sdk_version"))
        await("IM connected") { imStates().any { it["account"] == "connected" && it["userId"] == "im_501" } }
    }

    @Test fun equalConfigKeepsRuntimeOtherConfigRebuildsAndDropsStaleWork() {
        initialize()
        val auth = SdkRuntime.requireAuth()
        // LiveSDK's path for an equal config.
        SdkRuntime.setTheme(LiveTheme.DARK)
        // An equal config keeps the same auth and only applies the theme and refreshes the router.
        SdkRuntime.refreshDomainRouter()
        assertSame(auth, SdkRuntime.requireAuth())
        assertEquals(LiveTheme.DARK, SdkRuntime.requireTheme())
        // This ticket belongs to the runtime generation that the next initialize replaces.
        val staleTicket = SdkRuntime.createRoomTicket("10001")
        initialize(config("host-1002"))
        assertNotSame(auth, SdkRuntime.requireAuth())
        // The previous generation's room join comes late: dropped, nothing joined.
        assertFalse(runBlocking { SdkRuntime.startImAfterRoomEnter(staleTicket, "", "", "", 0, "10001") { true } })
        assertTrue(imStates().none { it["desiredRoomId"] == "10001" })
        // The rebuilt runtime serves host-1002's wallet, 80 and 15.
        assertEquals(WalletBalance(80, 15), walletBalance())
    }

    @Test fun walletBalanceFromBackendAndFallbackOnFailure() {
        initialize()
        assertEquals(WalletBalance(1200, 0), walletBalance())
        // A config whose signed login the backend refuses: the fetch fails, the callback still gets a balance.
        initialize(config(secret = "wrong-secret"))
        // A failed fetch still calls back, with a zero balance.
        assertEquals(WalletBalance(0, 0), walletBalance())
    }

    /** Requests wait for a validated network only up to a timeout (5 s): these must not wait it out. */
    private fun assertQuickWalletBalance() {
        val start = System.currentTimeMillis()
        assertEquals(WalletBalance(1200, 0), walletBalance())
        // 4 s is under the 5 s network wait, so passing shows no wait happened.
        assertTrue(System.currentTimeMillis() - start < 4_000)
    }

    @Test fun networkRecoveryWaitsOnlyUntilTheNewNetworkIsValidated() {
        initialize()
        val callbacks = shadowOf(cm).networkCallbacks
        // Android reports the current default network at once on registration: nothing changed.
        callbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        assertQuickWalletBalance()
        // Another default network comes up and is validated.
        val wifi = ShadowNetwork.newInstance(7)
        callbacks.forEach { it.onAvailable(wifi) }
        callbacks.forEach { it.onCapabilitiesChanged(wifi, validatedCapabilities()) }
        assertQuickWalletBalance()
    }

    @Test fun handleBackIsOnlyConsumedByAContainer() {
        initialize()
        assertFalse(SdkRuntime.handleBack())
        // handleBack returns what the container's handler answers for "back". It is cleared
        // afterwards so no container is left behind.
        SdkRuntime.onHostCommand = { command -> command == "back" }
        assertTrue(SdkRuntime.handleBack())
        SdkRuntime.onHostCommand = null
    }

    /** BridgeDispatcher's live_joinRoom: a room ticket, the RTC join, then IM with the page's (here no) credentials. */
    private fun joinRoom(roomId: String): Boolean {
        val ticket = SdkRuntime.createRoomTicket(roomId)
        SdkRuntime.requireRtc().joinRoom(roomId, "ch_$roomId", "rtc-token", "rtc-demo-app", 501, 9001)
        return runBlocking {
            // The IM join goes ahead only while the RTC is still in this room.
            SdkRuntime.startImAfterRoomEnter(ticket, "", "", "", 0, roomId) { SdkRuntime.requireRtc().roomName == roomId }
        }
    }

    @Test fun imRoomJoinAfterRoomTicket() {
        initialize()
        assertTrue(joinRoom("10001"))
        await("IM room joined") { imStates().any { it["room"] == "joined" && it["joinedRoomId"] == "10001" } }
    }

    @Test fun imRoomJoinRecoversWhenFirstAttemptFails() {
        initialize()
        // Tokens the SDK counts as already expired: no IM credentials can be had on the first attempt.
        backend.api.tokenLifetimeSec = 30
        assertFalse(joinRoom("10002"))
        assertTrue(imStates().none { it["joinedRoomId"] == "10002" })
        // No further join call is made: recovery retries by itself once tokens last long enough.
        backend.api.tokenLifetimeSec = 7200
        await("IM room joined by recovery") { imStates().any { it["room"] == "joined" && it["joinedRoomId"] == "10002" } }
    }
}
