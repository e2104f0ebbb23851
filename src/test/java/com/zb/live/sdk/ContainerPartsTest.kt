/*
 * Drives LiveContainerFragment's parts after LiveSDK.initialize with a BackendStandIn server. It
 * covers the web view client's error and timeout handling, back navigation, secondary dialogs,
 * FLAG_SECURE on restricted pages, the room entry cover, system bars per theme, and touch routing
 * between the page and the feed pager. open launches LiveContainerActivity from a plain activity
 * and waits for the web view's first load. call posts a bridge message and runs the main looper,
 * so its effects show at once. closeAll tears down every activity made by build, which also lets
 * one test open several in turn.
 */
package com.zb.live.sdk

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import app.bridge.NavigationMode
import app.bridge.awaitMain
import app.browser.ContainerPage
import app.browser.SecondaryDialog
import app.browser.WindowSnapshotCover
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import stubs.backend.BackendStandIn
import java.time.Duration

/** The container's parts as the fragment joins them: driven through its web view client, bridge and views. */
@RunWith(RobolectricTestRunner::class)
class ContainerPartsTest {
    private lateinit var backend: BackendStandIn
    private lateinit var fragment: LiveContainerFragment
    /**
     * These are getters, so they follow whichever fragment the current test assigned.
     */
    private val web get() = fragment.webView
    private val root get() = fragment.requireView() as ViewGroup
    /**
     * Holds each controller made by build, in order, so closeAll can pause, stop and destroy it.
     */
    private val opened = mutableListOf<ActivityController<out Activity>>()

    @Before fun start() {
        backend = BackendStandIn.start()
        LiveSDK.initialize(RuntimeEnvironment.getApplication(), LiveConfig("app-demo-01", "host-1001", "s3cret-demo-01", false, backend.baseUrls[0]))
    }

    @After fun stop() {
        closeAll()
        backend.close()
    }

    private fun closeAll() {
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
    }

    private fun <A : Activity> build(type: Class<A>, intent: android.content.Intent? = null) =
        Robolectric.buildActivity(type, intent).also { opened += it }.setup().get()

    /** LiveSDK.open's activity; returns it once the entry is loaded. */
    private fun open(theme: LiveTheme = LiveTheme.LIGHT): LiveContainerActivity {
        // A plain activity is the context for createIntent, and the container opens on HOME with
        // HEADER_ENTRIES navigation.
        val intent = LiveContainerActivity.createIntent(build(Activity::class.java), theme, ContainerPage.HOME, NavigationMode.HEADER_ENTRIES)
        val activity = build(LiveContainerActivity::class.java, intent)
        fragment = activity.container()!!
        awaitEntry()
        return activity
    }

    /**
     * The entry counts as loaded once the shadow web view has any last loaded URL.
     */
    private fun awaitEntry() = awaitMain("the entry load", Duration.ZERO) { shadowOf(web).lastLoadedUrl != null }

    /** A call from the page through the bridge. */
    private fun call(action: String, params: String) {
        fragment.bridge.postMessage(action, params, "c")
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The error panel is the parent of the TextView with that exact message text; this gives null
     * if no such text exists.
     */
    private fun panel(): View? = find(root) { it is TextView && it.text == "页面加载失败，请重试" }?.parent as View?

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        // Searches depth first and returns the first match, checking the view itself before its
        // children.
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    private fun touch(target: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Each event has the same down and event time and no meta state, and it is dispatched from
        // the given view just as a real touch would be.
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test fun failedLoadShowsErrorPanelAndRetryReloads() {
        open()
        val client = shadowOf(web).webViewClient
        val url = "file:///android_asset/h5/index.html#/home"
        // onPageStarted leaves the panel hidden; a main-frame error then shows it.
        client.onPageStarted(web, url, null)
        assertEquals(View.GONE, panel()!!.visibility)
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        client.onReceivedError(web, request, object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertEquals(View.VISIBLE, panel()!!.visibility)
        (find(root) { it is Button && it.text == "重新加载" } as Button).performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test fun pageThatNeverFinishesShowsErrorPanelAfterTimeout() {
        open()
        shadowOf(web).webViewClient.onPageStarted(web, "file:///android_asset/h5/index.html#/home", null)
        // The panel is still hidden 14 seconds after the page started and shown at 15.5 seconds,
        // so the load timeout falls between the two.
        idle(14_000)
        assertEquals(View.GONE, panel()!!.visibility)
        idle(1_500)
        assertEquals(View.VISIBLE, panel()!!.visibility)
    }

    @Test fun backGoesToPageOnSecondaryPageAndLeavesOnHome() {
        val activity = open()
        // The page went from home to recharge (Robolectric's web view keeps only pushed history).
        shadowOf(web).pushEntryToHistory("file:///android_asset/h5/index.html#/home")
        shadowOf(web).pushEntryToHistory("file:///android_asset/h5/index.html#/recharge")
        // Once recharge is reported as rendered, back goes through the web view's history instead
        // of closing the activity.
        call("live_pageRendered", """{"page":"recharge"}""")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        // Once back on home, back is not handed to the web view again (goBack stays at one) and
        // the activity finishes.
        call("live_pageRendered", """{"page":"home"}""")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test fun acceptedSecondaryShowsDialogAndItsExitCallsHost() {
        val calls = mutableListOf<String>()
        LiveSDK.setContainerCallback(object : LiveContainerCallback {
            override fun willExitSecondary() { calls += "will" }
            override fun didExitSecondary() { calls += "did" }
        })
        val host = build(FragmentActivity::class.java)
        // Here the fragment comes from createFragment and sits in a FragmentActivity rather than
        // the container activity.
        fragment = LiveSDK.createFragment(LiveTheme.LIGHT) as LiveContainerFragment
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        awaitEntry()
        val home = root
        fragment.bridge.postMessage("live_prepareSecondary", """{"page":"profile"}""", "c")
        // Three seconds of looper time let the secondary dialog appear.
        idle(3_000)
        val dialog = ShadowDialog.getLatestDialog() as SecondaryDialog
        assertTrue(dialog.isShowing)
        // The web view moves into the dialog's window, and no snapshot cover is left on the home
        // view.
        assertSame(dialog.window!!.decorView, web.rootView)
        assertNull(find(home) { it is WindowSnapshotCover })
        // Back in the dialog calls willExitSecondary, then didExitSecondary, closes the dialog and
        // returns the web view to home.
        dialog.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf("will", "did"), calls)
        assertFalse(dialog.isShowing)
        assertSame(home, web.parent)
    }

    @Test fun restrictedPageSetsFlagSecureAndLeavingClearsIt() {
        val window = open().window
        call("live_setScreenCapturePage", """{"page":"recharge"}""")
        // recharge sets the flag and home clears it.
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        call("live_setScreenCapturePage", """{"page":"home"}""")
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        // The page's hash route decides too when the URL changes.
        val client = shadowOf(web).webViewClient
        // The route after # decides, even with query strings around it: exchange-records with
        // ?tab=1 sets the flag, and the bare root route clears it.
        client.doUpdateVisitedHistory(web, "file:///android_asset/h5/index.html?theme=light#/exchange-records?tab=1", false)
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        client.doUpdateVisitedHistory(web, "file:///android_asset/h5/index.html?theme=light#/", false)
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    @Test fun roomEntryCoverStaysUntilPagePaintedThenGoes() {
        open()
        // The cover appears at once and stays for at least 5 seconds while no painted message
        // arrives.
        call("live_prepareRoomEntry", """{"entryId":"e1"}""")
        assertNotNull(find(root) { it is WindowSnapshotCover })
        idle(5_000)
        assertNotNull(find(root) { it is WindowSnapshotCover })
        // Even after the matching entry id is reported painted, the cover stays briefly and is
        // gone within one second of looper time.
        call("live_roomEntryPainted", """{"entryId":"e1"}""")
        assertNotNull(find(root) { it is WindowSnapshotCover })
        idle(1_000)
        assertNull(find(root) { it is WindowSnapshotCover })
    }

    @Test fun systemBarsFollowTheTheme() {
        // LIGHT gives light status bar icons and DARK does not. Each theme also adds a
        // SystemBarView to the decor view.
        for ((theme, light) in listOf(LiveTheme.LIGHT to true, LiveTheme.DARK to false)) {
            val window = open(theme).window
            assertEquals(light, WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
            assertNotNull(find(window.decorView) { it is systembar.SystemBarView })
            // Each activity is closed before the next theme, so every window is checked on its
            // own.
            closeAll()
        }
    }

    /**
     * LaidOutWebView gives the web view a real size, so touches can land on it.
     */
    @Test @Config(shadows = [LaidOutWebView::class])
    fun verticalSwipeGoesToPagerAndTapToPage() {
        open()
        val pager = root.findViewById<View>(R.id.live_feed_pager)!!
        val toPager = mutableListOf<Int>()
        val toPage = mutableListOf<Int>()
        // The pager's listener records events without consuming them, while the page's listener
        // consumes them, so the routing alone decides who gets each event.
        pager.setOnTouchListener { _, e -> toPager += e.actionMasked; false }
        // The page takes the touches it gets.
        web.setOnTouchListener { _, e -> toPage += e.actionMasked; true }
        // A downward drag of 120 px in two 60 px steps. The page gets DOWN, then CANCEL once the
        // gesture goes to the pager, and the pager gets DOWN, a single MOVE and UP.
        touch(root, MotionEvent.ACTION_DOWN, 100f, 200f)
        touch(root, MotionEvent.ACTION_MOVE, 100f, 260f)
        touch(root, MotionEvent.ACTION_MOVE, 100f, 320f)
        touch(root, MotionEvent.ACTION_UP, 100f, 320f)
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP), toPager)
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL), toPage)
        toPage.clear()
        // A tap without movement stays with the page. The pager gets nothing new and still holds
        // three events.
        touch(root, MotionEvent.ACTION_DOWN, 100f, 200f)
        touch(root, MotionEvent.ACTION_UP, 100f, 200f)
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), toPage)
        assertEquals(3, toPager.size)
    }
}

/** Robolectric's web view has no size; this one measures and lays out as a plain view does, so touches can hit it. */
@Implements(WebView::class)
class LaidOutWebView : ShadowWebView() {
    /**
     * The WebView this shadow is attached to, passed to reflector.
     */
    @RealObject private lateinit var real: WebView

    @Implementation
    protected fun onMeasure(w: Int, h: Int) = reflector(ViewFrame::class.java, real).setMeasuredDimension(MeasureSpec.getSize(w), MeasureSpec.getSize(h))

    @Implementation
    protected fun setFrame(l: Int, t: Int, r: Int, b: Int) = reflector(ViewFrame::class.java, real).setFrame(l, t, r, b)

    @ForType(View::class)
    interface ViewFrame {
        fun setMeasuredDimension(w: Int, h: Int)

        @Direct
        fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean
    }
}
