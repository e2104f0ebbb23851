package com.zb.live.web

import android.app.Activity
import app.bridge.SdkRuntime
import app.bridge.awaitMain
import app.bridge.markNetworkValidated
import app.browser.ContainerPage
import app.bridge.NavigationMode
import app.rtc.RtcTextureEffects
import android.view.MotionEvent
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveContainerCallback
import com.zb.live.sdk.LiveContainerActivity
import com.zb.live.sdk.LiveSDK
import com.zb.live.sdk.LiveTheme
import com.zb.live.sdk.RecordingWebView
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadow.api.Shadow
import stubs.backend.BackendStandIn

/** The page's calls through the container's LiveBridge (as the web view hands them over), with the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class LiveBridgeTest {
    private lateinit var backend: BackendStandIn
    private lateinit var host: ActivityController<LiveContainerActivity>
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, since the fragment exists only once the activity has been set up.
     */
    private val fragment get() = host.get().container()!!
    /**
     * Counter for callback ids, so each call waits only for its own answer.
     */
    private var ids = 0

    /**
     * A data class, so expected replies compare with assertEquals; data is null when the answer
     * had no data object.
     */
    data class Reply(val code: Int, val message: String, val data: JSONObject?)

    @Before fun start() {
        backend = BackendStandIn.start()
        markNetworkValidated(app)
        LiveSDK.initialize(app, LiveConfig("app-demo-01", "host-1001", "s3cret-demo-01", false, backend.baseUrls[0]))
        val opener = Robolectric.buildActivity(Activity::class.java).setup().get()
        host = Robolectric.buildActivity(LiveContainerActivity::class.java,
            LiveContainerActivity.createIntent(opener, LiveTheme.LIGHT, ContainerPage.HOME, NavigationMode.HEADER_ENTRIES)).setup()
        awaitMain("recommend feed") { SdkRuntime.room?.snapshotState()?.roomId?.isNotEmpty() == true }
    }

    @After fun stop() {
        host.pause().stop().destroy()
        backend.close()
    }

    /** A call from the page on the web view's bridge thread; its answer as the page gets it. */
    private fun call(action: String, params: String = "{}"): Reply {
        val id = "c${++ids}"
        // join waits only for postMessage to return; the answer arrives later on the main thread.
        thread { fragment.bridge.postMessage(action, params, id) }.join()
        var answer: JSONObject? = null
        awaitMain(action) {
            // Copies the growing script list, then parses each entry as the text between
            // onNativeCallback( and its last ")"; a script without that marker becomes "{}", whose
            // callbackId is empty and matches no call.
            answer = Shadow.extract<RecordingWebView>(fragment.webView).scripts.toList().map { JSONObject(it.substringAfter("onNativeCallback(", "{}").substringBeforeLast(")")) }
                .firstOrNull { it.optString("callbackId") == id }
            answer != null
        }
        // getInt and getString throw if the answer lacks a code or message; optJSONObject leaves
        // data null when it is absent.
        return answer!!.let { Reply(it.getInt("code"), it.getString("message"), it.optJSONObject("data")) }
    }

    private fun state() = call("live_getContainerState").data!!

    @Test fun feedAndRoomActions() {
        val first = state()
        assertEquals(listOf("FEED", "10001"), listOf(first.getString("mode"), first.getString("roomId")))
        // A missing parameter is answered with code 400 and a message naming it.
        assertEquals(Reply(400, "delta required", null), call("live_switchRoom"))
        // Code 0 only accepts the switch; the room change is awaited separately.
        assertEquals(0, call("live_switchRoom", """{"delta": 1}""").code)
        awaitMain("next room") { SdkRuntime.room!!.snapshotState().roomId == "10004" }
        // Stopping the preview is acknowledged but ignored while the native feed is active.
        assertEquals("ignored_native_feed", call("live_previewStop").message)
        assertEquals(Reply(400, "startRoomId and rooms required", null), call("live_applyFeedPool", """{"rooms": []}"""))
        val pool = """[{"room_id": 10005, "rtc_channel": "ch_10005"}, {"room_id": 10003, "rtc_channel": "ch_10003"}]"""
        // The pool's rooms come in the backend's snake_case shape, together with a feed context.
        assertEquals(0, call("live_applyFeedPool", """{"startRoomId": "10003", "feedContext": "following", "rooms": $pool}""").code)
        awaitMain("pool") { SdkRuntime.room!!.snapshotState().roomId == "10003" }
        // The entry's phases: the cover before, the enter once it shows, the page's paint after.
        assertEquals(Reply(0, "success", null), call("live_prepareRoomEntry", """{"entryId": "e1"}"""))
        // Enters the pool's start room with the entry id prepared above; the mode turns to ROOM
        // asynchronously.
        assertEquals(0, call("live_seamlessEnter", """{"roomId": "10003", "entryId": "e1"}""").code)
        awaitMain("room entered") { state().let { it.getString("mode") == "ROOM" && it.getString("roomId") == "10003" } }
        assertEquals(Reply(0, "success", null), call("live_roomEntryPainted", """{"entryId": "e1"}"""))
        // An entry id that was never prepared is answered with -1 and room_entry_cancelled.
        assertEquals(Reply(-1, "room_entry_cancelled", null), call("live_cancelRoomEntry", """{"entryId": "e2"}"""))
        assertEquals("already_in_room", call("live_joinRoom", """{"roomId": "10003"}""").message)
        assertEquals(0, call("live_exitToFeed", """{"roomClosed": true}""").code)
        awaitMain("feed again") { state().getString("mode") == "FEED" }
        assertEquals(0, call("live_restoreRecommendFeed").code)
        // The recommend list comes back at the room it was left on.
        awaitMain("recommend back") { SdkRuntime.room!!.snapshotState().let { it.feedNavContext == "recommend" && it.roomId == "10004" } }
        assertEquals(0, call("live_feed_refresh").code)
    }

    @Test fun exitFromARoomResumesTheFeedsCentreRoom() {
        call("live_setGlobalLiveAccess", """{"accessMode": "free", "entitled": true}""")
        // With no room id, the enter takes the room the feed is on.
        assertEquals(0, call("live_seamlessEnter").code)
        awaitMain("room entered") { state().getString("mode") == "ROOM" }
        assertEquals(0, call("live_exitToFeed").code)
        val rtc = SdkRuntime.requireRtc()
        awaitMain("preview again") { state().getString("mode") == "FEED" && rtc.currentRoomId() == "10001" && rtc.currentRtcMode() == "preview" }
    }

    @Test fun accessAndMasks() {
        assertEquals(0, call("live_seamlessEnter", """{"roomId": "10001"}""").code)
        // Audio is active only after joining; each check below reads it right after call returns,
        // once the answer has been posted.
        awaitMain("room entered") { SdkRuntime.requireRtc().let { it.roomName == "10001" && it.isJoined() && it.isAudioActive() } }
        val rtc = SdkRuntime.requireRtc()
        call("live_setAccessBlocked", """{"blocked": true, "roomId": "10001"}""")
        assertFalse(rtc.isAudioActive())
        call("live_setAccessBlocked", """{"blocked": false, "roomId": "10001"}""")
        assertTrue(rtc.isAudioActive())
        call("live_muteRemote", """{"mute": true}""")
        assertFalse(rtc.isAudioActive())
        call("live_muteRemote", """{"mute": false}""")
        call("live_setTicketAudioMuted", """{"muted": true, "room_id": "10001"}""")
        assertFalse(rtc.isAudioActive())
        call("live_setVideoMasked", """{"masked": true, "roomId": "10001"}""")
        // Masking video turns blur on in the texture effects of at least one view.
        assertTrue(RtcTextureEffects.effectsByView.values.any { it.blurEnabled })
        // Snake_case keys are accepted, and the answer returns them as accessMode and entitled.
        val access = call("live_setGlobalLiveAccess", """{"access_mode": "ticket", "active": true}""").data!!
        assertEquals(listOf("ticket", true), listOf(access.getString("accessMode"), access.getBoolean("entitled")))
        assertEquals(Reply(0, "success", null), call("live_setEntitlementLoading", """{"roomId": "10001", "requestId": "r1", "loading": true}"""))
        assertEquals(Reply(400, "viewerId required", null), call("live_firstRechargePromptDismissal"))
        // The first query reports not dismissed; passing dismiss as true records the dismissal for
        // that viewer.
        assertFalse(call("live_firstRechargePromptDismissal", """{"viewerId": "v9"}""").data!!.getBoolean("dismissed"))
        assertTrue(call("live_firstRechargePromptDismissal", """{"viewerId": "v9", "dismiss": true}""").data!!.getBoolean("dismissed"))
    }

    @Test fun containerHooks() {
        assertEquals(0, call("live_setFeedVisible", """{"visible": false}""").code)
        assertEquals(android.view.View.INVISIBLE, fragment.requireView().findViewById<android.view.View>(com.zb.live.sdk.R.id.live_feed_pager)!!.visibility)
        assertEquals(0, call("live_setPanelOpen", """{"blocking": true}""").code)
        assertTrue(fragment.webView.panelBlocksPassThrough)
        // The lock, sent as each swipe starts, holds for that swipe and ends with it.
        val frame = fragment.requireView() as LiveGestureFrameLayout
        // Two rounds, so the test shows that a lock set during one swipe does not outlast that
        // swipe's ACTION_UP.
        repeat(2) {
            frame.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 100f, 400f, 0))
            assertEquals(0, call("live_setHorizontalGestureLock", """{"locked": true}""").code)
            assertTrue(frame.sdkOwnsHorizontalGesture)
            frame.dispatchTouchEvent(MotionEvent.obtain(0L, 50L, MotionEvent.ACTION_UP, 300f, 400f, 0))
            assertFalse(frame.sdkOwnsHorizontalGesture)
        }
        assertEquals(0, call("live_pageRendered", """{"page": "home", "roomVisible": true}""").code)
        assertEquals(0, call("live_setScreenCapturePage", """{"page": "recharge"}""").code)
        // Compared as strings, because JSONObject does not override equals.
        assertEquals(Reply(0, "success", JSONObject().put("accepted", true)).toString(), call("live_prepareSecondary", """{"page": "profile"}""").toString())
        val tabs = mutableListOf<String>()
        LiveSDK.setContainerCallback(object : LiveContainerCallback {
            override fun willExitSecondary() {}
            override fun didExitSecondary() {}
            override fun onRequestHostTabSwitch(direction: String) { tabs += direction }
        })
        // Only known directions are accepted; up is refused with 400 and never reaches the
        // callback.
        assertEquals(Reply(400, "invalid host tab direction", null), call("live_requestHostTabSwitch", """{"direction": "up"}"""))
        assertEquals(0, call("live_requestHostTabSwitch", """{"direction": "next"}""").code)
        assertEquals(listOf("next"), tabs)
        LiveSDK.setContainerCallback(TablessJavaHost())
        // A Java host without onRequestHostTabSwitch still gets a success answer.
        assertEquals(0, call("live_requestHostTabSwitch", """{"direction": "next"}""").code)
        // Without an entry id, preparing an entry is answered with -1 and room_entry_unavailable.
        assertEquals(Reply(-1, "room_entry_unavailable", null), call("live_prepareRoomEntry"))
        assertEquals(Reply(0, "ok", null), call("live_feedAcceptTrace", """{"event": "n1", "detail": "accepted"}"""))
        assertEquals(0, call("app_close").code)
        assertTrue(host.get().isFinishing)
    }
}
