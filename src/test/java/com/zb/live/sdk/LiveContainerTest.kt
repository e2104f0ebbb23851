package com.zb.live.sdk

import android.os.Looper
import android.view.MotionEvent
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import app.bridge.SdkRuntime
import app.bridge.markNetworkValidated
import app.chrome.ResourceIds
import com.zb.live.web.LiveBridge
import com.zb.live.web.LiveWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import stubs.backend.BackendStandIn

/** Keeps every script the page is given (ShadowWebView keeps only the last), and the touches the page gets. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Every script in call order; tests search it by content or read its last entry as the most
     * recent message to the page.
     */
    val scripts = mutableListOf<String>()
    val touches = mutableListOf<Int>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Delegating keeps ShadowWebView's own handling of the script, including its record of the
        // last one.
        super.evaluateJavascript(script, callback)
    }

    /**
     * Robolectric binds this to WebView.onTouchEvent through methodName; it stores each event's
     * masked action, so a full gesture reads as DOWN, MOVE, UP.
     */
    @Implementation(methodName = "onTouchEvent")
    fun pageTouch(event: MotionEvent): Boolean {
        touches += event.actionMasked
        // Reports the event as not handled.
        return false
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class LiveContainerTest {
    private lateinit var backend: BackendStandIn
    /**
     * Activity controllers in build order: the host is first, and a container started by
     * startContainer follows it.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    private lateinit var host: FragmentActivity

    @Before
    fun setUp() {
        backend = BackendStandIn.start()
        // A validated network, so requests do not wait for one.
        markNetworkValidated(RuntimeEnvironment.getApplication())
        LiveSDK.initialize(RuntimeEnvironment.getApplication(), config())
        // setup takes the host through create, start and resume, so LiveSDK calls can start
        // activities from it and attach fragments to it.
        host = Robolectric.buildActivity(FragmentActivity::class.java).also { controllers += it }.setup().get()
    }

    @After
    fun tearDown() {
        // Newest first, so a container activity is torn down before the host that started it; idle
        // then runs what this posted before the backend closes.
        controllers.reversed().forEach { it.pause().stop().destroy() }
        idle()
        backend.close()
    }

    private fun config() = LiveConfig("app-demo-01", "host-1001", "s3cret-demo-01", false, backend.baseUrls[0])

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(condition: () -> Boolean) {
        // Fifteen-second deadline; once it passes, check throws IllegalStateException with "timed
        // out".
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(10)
        }
    }

    /** Starts the activity [LiveSDK] asked for and waits for its entry to load. */
    private fun startContainer(): LiveContainerActivity {
        // The intent LiveSDK started from the host; reading it removes it from the shadow's queue.
        val intent = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(LiveContainerActivity::class.java, intent)
            .also { controllers += it }.setup().get()
        // versionInfo is set once the entry has loaded, so waiting on it ensures the URL and
        // manifest are in place.
        waitUntil { activity.container()?.versionInfo != null }
        return activity
    }

    private fun embed(): LiveContainerFragment {
        val fragment = LiveSDK.createFragment(LiveTheme.LIGHT) as LiveContainerFragment
        // commitNow attaches the fragment to the host's content view synchronously, before the
        // wait begins.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        waitUntil { fragment.versionInfo != null }
        return fragment
    }

    /**
     * These read the shadow of the fragment's own web view: every script it evaluated, and the URL
     * it loaded last.
     */
    private fun LiveContainerFragment.scripts() = Shadow.extract<RecordingWebView>(webView).scripts
    private fun LiveContainerFragment.url() = shadowOf(webView).lastLoadedUrl

    @Test
    fun openLoadsTheEntryWithTheVersionOfItsManifest() {
        LiveSDK.open(host)
        val fragment = startContainer().container()!!
        assertEquals("1.0.0", fragment.versionInfo!!.h5Version)
        // The entry is the packaged asset page, with a query string and the home route after the
        // hash.
        assertTrue(fragment.url().startsWith("file:///android_asset/h5/index.html?"))
        assertTrue(fragment.url().endsWith("#/home"))
    }

    @Test
    fun themesSitAtTheIdsResourceIdsNames() {
        assertEquals(ResourceIds.defaultThemeResId, R.style.LiveSdk_Theme)
        assertEquals(ResourceIds.fallbackThemeResId, R.style.LiveSdk_Theme_Fallback)
    }

    @Test
    fun secondOpenWhileActiveIsIgnored() {
        LiveSDK.open(host)
        startContainer()
        LiveSDK.open(host)
        // startContainer already consumed the first started intent, so null here means the second
        // open started nothing.
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun openBottomTabsPassesBottomTabs() {
        LiveSDK.openBottomTabs(host)
        assertTrue(startContainer().container()!!.url().contains("navigation=bottom_tabs"))
    }

    @Test
    fun createFragmentShowsTheContainerAndASecondThrowsUntilClose() {
        val fragment = embed()
        assertTrue(fragment.isAdded && fragment.webView.isAttachedToWindow)
        assertThrows(IllegalStateException::class.java) { LiveSDK.createFragment(LiveTheme.LIGHT) }
        LiveSDK.close()
        idle()
        assertFalse(fragment.isAdded)
        // Once close has run, a new fragment can be made again; it is never added and goes
        // straight to SdkRuntime.releaseOwner.
        SdkRuntime.releaseOwner(LiveSDK.createFragment(LiveTheme.LIGHT))
    }

    @Test
    fun openRechargeRoutesToTheActiveEmbed() {
        val fragment = embed()
        LiveSDK.openRecharge(host, LiveTheme.LIGHT)
        // No activity is started; the recharge route goes to the embedded fragment's URL instead.
        assertNull(shadowOf(host).nextStartedActivity)
        assertTrue(fragment.url().endsWith("#/recharge"))
    }

    @Test
    fun closeFinishesTheHostAndReleasesTheOwner() {
        LiveSDK.open(host)
        val activity = startContainer()
        assertTrue(SdkRuntime.hasOwner())
        LiveSDK.close()
        assertTrue(activity.isFinishing)
        // Index 1 is the container activity; removing it here keeps tearDown from destroying it
        // twice, and the owner and host activity are checked only after it is destroyed.
        controllers.removeAt(1).pause().stop().destroy()
        assertFalse(SdkRuntime.hasOwner() || SdkRuntime.hasHostActivity())
    }

    @Test
    fun handleBackIsFalseBeforeInitializeThenFollowsTheContainer() {
        // Clears the private static initialized flag by reflection, so handleBack runs as if
        // LiveSDK had never been initialized; initialize is then called again.
        LiveSDK::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        assertFalse(LiveSDK.handleBack())
        LiveSDK.initialize(RuntimeEnvironment.getApplication(), config())
        val web = shadowOf(embed().webView)
        // While the embedded web view cannot go back, back is left unhandled; once canGoBack is
        // true, handleBack consumes it and calls goBack exactly once.
        assertFalse(LiveSDK.handleBack())
        web.setCanGoBack(true)
        assertTrue(LiveSDK.handleBack())
        assertEquals(1, web.goBackInvocations)
    }

    @Test
    fun walletBalanceArrivesOnTheMainThread() {
        var balance: WalletBalance? = null
        var onMain = false
        LiveSDK.getWalletBalance { code, _, result ->
            onMain = Looper.myLooper() == Looper.getMainLooper() && code == 0
            balance = result
        }
        waitUntil { balance != null }
        assertTrue(onMain)
        assertEquals(WalletBalance(1200, 0), balance)
        // A fetch that fails says so, with no balance.
        backend.close()
        var failed: Pair<Int, WalletBalance?>? = null
        LiveSDK.getWalletBalance { code, _, result -> failed = code to result }
        waitUntil { failed != null }
        assertEquals(-1 to null, failed)
    }

    @Test
    fun sessionIsInjectedWhenThePageIsReady() {
        val fragment = embed()
        assertFalse(fragment.scripts().any { "__LIVE_SESSION__" in it })
        // Calls the client's onPageFinished by hand, as a finished load would.
        shadowOf(fragment.webView).webViewClient.onPageFinished(fragment.webView, fragment.url())
        waitUntil { fragment.scripts().any { "__LIVE_SESSION__" in it } }
        val script = fragment.scripts().first { "__LIVE_SESSION__" in it }
        // The injected session carries the configured host id and an auth_session entry.
        assertTrue(script.contains("\"hostUid\":\"host-1001\"") && script.contains("auth_session"))
    }

    @Test
    fun roomChromeGestureKeptByThePageReachesItToTheEnd() {
        // A 100 px header with pass-through on; the touches below sit at y 50, inside it.
        val web = LiveWebView(host, null).apply { roomChromePassThrough = true; passThroughHeaderPx = 100 }
        val gesture = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
        // A tap in the header: the page keeps the whole gesture, its up included.
        gesture.forEach { web.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, it, 10f, 50f, 0)) }
        // All three actions reach the page's onTouchEvent in order, the up included.
        assertEquals(gesture, Shadow.extract<RecordingWebView>(web).touches)
    }

    @Test
    fun runtimeEventsReachThePageAndPageCallsAreAnswered() {
        val fragment = embed()
        SdkRuntime.dispatchEvent("wallet_changed", mapOf("diamond" to 7))
        // A runtime event reaches the page as an onNativeEvent call, with the event name and data
        // as JSON.
        assertTrue(fragment.scripts().last().contains("onNativeEvent({\"event\":\"wallet_changed\",\"data\":{\"diamond\":7}})"))
        // The bridge is registered under the name NativeBridge; calling postMessage directly
        // stands for the page calling it.
        val bridge = shadowOf(fragment.webView).getJavascriptInterface("NativeBridge") as LiveBridge
        bridge.postMessage("app_unknown", "{}", "c1")
        // The reply is posted to the main looper, so the looper must be idled before the script
        // appears.
        idle()
        // An unknown action is answered with code 404 under the caller's callbackId.
        assertTrue(fragment.scripts().last().contains("\"callbackId\":\"c1\",\"code\":404"))
    }
}
