/*
 * Runs LiveRoomCoordinator end to end with a BackendStandIn server, the SDK runtime's RTC engine,
 * a PlayerController and a LiveFeedPager laid out at 720 by 1280 under a LiveFeedController. The
 * coordinator switches between FEED and ROOM modes. Tests enter rooms from a pool of five feed
 * rooms, then poll snapshotState, the feed and ChatService until the expected room, session, media
 * gate or IM membership shows. The coordinator is built before the feed gets the mode provider and
 * settle callback that call back into it.
 */
package app.live.room

import android.os.Looper
import android.view.View
import app.bridge.SdkRuntime
import app.bridge.awaitMain
import app.bridge.markNetworkValidated
import app.feed.FeedContext
import app.feed.LiveFeedRoom
import app.player.PlayerController
import app.rtc.RtcTextureEffects
import com.zb.live.sdk.ConfigSupplier
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveTheme
import com.zb.live.sdk.feed.LiveFeedController
import com.zb.live.sdk.feed.LiveFeedPager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn
import stubs.im.ChatMessage
import stubs.im.ChatService

@RunWith(RobolectricTestRunner::class)
class LiveRoomCoordinatorTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    private lateinit var feed: LiveFeedController
    private lateinit var coord: LiveRoomCoordinator
    /**
     * This is read through SdkRuntime on each use, so it gives the engine of the runtime
     * initialised in start.
     */
    private val rtc get() = SdkRuntime.requireRtc()
    /**
     * Holds ids 10001 to 10004 and 10011. Each room gets channel ch_<id> and the number 9000 + id
     * % 100, so 10011 gets 9011.
     */
    private val pool = listOf(10001, 10002, 10003, 10004, 10011).map {
        LiveFeedRoom("$it", "", "", "", "", 9000 + it % 100, "ch_$it", "tok", 0, 0L, 0L, true, 0, "live", 0)
    }

    @Before fun start() {
        backend = BackendStandIn.start()
        markNetworkValidated(app)
        SdkRuntime.initialize(app, LiveConfig("app-demo-01", "host-1001", "s3cret-demo-01", false, backend.baseUrls[0]), LiveTheme.LIGHT)
        val player = PlayerController(rtc)
        val pager = LiveFeedPager(app, null).apply {
            // The pager is measured and laid out at 720 by 1280 before the controller binds its
            // callbacks.
            measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
            layout(0, 0, 720, 1280)
        }
        feed = LiveFeedController(pager, player, false).apply { bindPagerCallbacks() }
        coord = LiveRoomCoordinator(feed, player)
        feed.containerModeProvider = ConfigSupplier(coord)
        // Each room the pager settles on is passed to the coordinator; swiping in ROOM mode
        // depends on this.
        feed.onNativeRoomSettled = { room, _ -> coord.onPagerSettled(room) }
    }

    @After fun stop() {
        coord.dispose()
        backend.close()
    }

    private fun await(what: String, done: () -> Boolean) = awaitMain(what, Duration.ofMillis(10), done)

    /**
     * Enters roomId from the DISCOVER_FEED context, handing over the whole pool.
     */
    private fun enter(roomId: String) = coord.enterRoomFromPool(roomId, FeedContext.DISCOVER_FEED, pool, 1, false, false, 0)

    private fun awaitRoom(roomId: String): LiveContainerSnapshot {
        await("room $roomId") { coord.snapshotState().let { it.mode == CoordinatorMode.ROOM && it.session?.roomId == roomId } }
        return coord.snapshotState()
    }

    /**
     * push returns how many receivers got the message; more than zero means the IM side has joined
     * that channel.
     */
    private fun imJoined(channel: String) = ChatService.push(ChatMessage(ChatMessage.Type.ROOM, channel, "host", emptyMap())) > 0

    @Test fun enterByIdFromPoolReachesRoomWithSessionAndImRoom() {
        enter("10002")
        val session = awaitRoom("10002").session!!
        // For 10002, the session carries RTC channel ch_10002, IM channel room_10002 and IM user
        // im_501.
        assertEquals(listOf("ch_10002", "room_10002", "im_501"), listOf(session.rtcChannel, session.imChannel, session.imUserId))
        assertEquals("10002", feed.getCurrentRoom()?.roomId)
        await("IM room joined") { imJoined("room_10002") }
    }

    @Test fun paidRoomWithoutAccessIsMutedAndMasked() {
        // For 10004 no access is expected: finalAllowed is false, the bound video view gets dim,
        // and audio stays off.
        enter("10004")
        assertFalse(awaitRoom("10004").session!!.liveAccess.finalAllowed)
        await("media gate") { RtcTextureEffects.effectsByView[feed.getVideoView()]?.dimEnabled == true }
        assertFalse(rtc.isAudioActive())
    }

    @Test fun closedRoomIsMarkedClosedAndStaysInFeed() {
        // For 10011 the coordinator is expected to mark the feed room not live, stay in FEED with
        // no session, and keep 10011 centred.
        enter("10011")
        await("room closed") { feed.findRoomById("10011")?.isLive == false }
        assertEquals(CoordinatorMode.FEED, coord.mode)
        assertEquals("10011", feed.getCurrentRoom()?.roomId)
        assertNull(coord.snapshotState().session)
    }

    @Test fun enterByIdOfAFeedRoomNotCentredBringsItToTheCentre() {
        coord.applyFeedPool("10001", FeedContext.RECOMMEND, pool, 1, false)
        await("pool") { feed.getCurrentRoom()?.roomId == "10001" }
        // The pool is null here, so 10003 is found in the pool applied just before and brought to
        // the centre.
        coord.enterRoomFromPool("10003", FeedContext.RECOMMEND, null, 1, false, true, 0)
        assertEquals("ch_10003", awaitRoom("10003").session!!.rtcChannel)
        assertEquals("10003", feed.getCurrentRoom()?.roomId)
        await("RTC and IM in the room") { rtc.currentRoomId() == "10003" && imJoined("room_10003") }
    }

    @Test fun secondEnterSupersedesOneInFlight() {
        enter("10001")
        shadowOf(Looper.getMainLooper()).idle() // the first enter's pool is applied and its request is on its way
        enter("10003")
        awaitRoom("10003")
        // The sleep and the extra idle give the first enter's request time to return. Its answer
        // must not replace 10003 or join room_10001.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("10003", coord.snapshotState().session?.roomId)
        assertEquals("10003", feed.getCurrentRoom()?.roomId)
        assertFalse(imJoined("room_10001"))
    }

    @Test fun exitToFeedStopsTheSessionAndLeavesTheImRoom() {
        enter("10002")
        awaitRoom("10002")
        await("IM room joined") { imJoined("room_10002") }
        coord.exitToFeed()
        // The IM room is expected to be gone as soon as exitToFeed returns, while FEED mode is
        // only awaited afterwards.
        assertFalse(imJoined("room_10002"))
        await("feed") { coord.mode == CoordinatorMode.FEED }
        val snap = coord.snapshotState()
        assertEquals(LiveOverlay.FEED_PREVIEW, snap.overlay)
        assertNull(snap.session)
        assertNull(rtc.currentRoomId())
    }

    @Test fun snapshotCarriesModeOverlayRoomPlayingAndCapabilities() {
        // Before any room is entered, all three capabilities are false.
        assertEquals(mapOf("chat" to false, "gift" to false, "share" to false), coord.snapshotState().toMap()["capabilities"])
        // The feed previews the room the page then enters from the current pool: the session is upgraded in place.
        coord.applyFeedPool("10002", FeedContext.RECOMMEND, pool, 1, false)
        await("preview") { rtc.currentRoomId() == "10002" && rtc.isAudioActive() }
        coord.enterRoomFromPool("10002", FeedContext.RECOMMEND, null, 1, false, true, 0)
        val map = awaitRoom("10002").toMap()
        // rtcUpgradedInPlace is true because the preview session already in 10002 was reused.
        assertEquals(listOf("ROOM", "LIVE_ROOM", "10002", true, true), listOf(map["mode"], map["overlay"], map["roomId"], map["playing"], map["rtcUpgradedInPlace"]))
        assertEquals(mapOf("chat" to true, "gift" to true, "share" to true), map["capabilities"])
    }

    @Test fun swipeInRoomModeEntersTheSettledRoom() {
        enter("10002")
        awaitRoom("10002")
        // switchRoom(1) moves the pager one room on, from 10002 to 10003, and the settle callback
        // makes the coordinator enter it.
        coord.switchRoom(1)
        awaitRoom("10003")
        assertEquals("10003", feed.getCurrentRoom()?.roomId)
    }
}
