package com.zb.live.sdk.feed

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.bridge.SdkRuntime
import app.bridge.markNetworkValidated
import app.feed.CoverView
import app.feed.FeedContext
import app.feed.FeedRepository
import app.feed.LiveFeedRoom
import app.feed.RoomParser
import app.live.room.CoordinatorMode
import app.player.PlayerController
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveTheme
import com.zb.live.web.LiveGestureFrameLayout
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class LiveFeedControllerTest {
    private lateinit var backend: BackendStandIn
    private lateinit var pager: LiveFeedPager
    private lateinit var player: PlayerController
    private lateinit var feed: LiveFeedController
    /**
     * One entry per onRoomsLoaded call, holding its room ids in order.
     */
    private val loaded = mutableListOf<List<String>>()
    /**
     * One entry per append: the new room ids and the total reported with them.
     */
    private val appended = mutableListOf<Pair<List<String>, Int>>()
    /**
     * A getter, so each read asks SdkRuntime for the rtc after initialize has run.
     */
    private val rtc get() = SdkRuntime.requireRtc()

    @Before fun start() {
        backend = BackendStandIn.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The test device's network carries validated internet, so requests need not wait for it.
        markNetworkValidated(activity)
        SdkRuntime.initialize(activity, LiveConfig("app-demo-01", "host-1001", "s3cret-demo-01", false, backend.baseUrls[0]), LiveTheme.DARK)
        // Blocks until a valid access token exists, so later requests need not obtain one first.
        runBlocking { SdkRuntime.requireAuth().ensureValidAccessToken() }
        pager = LiveFeedPager(activity, null)
        activity.setContentView(pager, ViewGroup.LayoutParams(-1, -1))
        player = PlayerController(rtc)
        // containerModeProvider always reports FEED, and bindPagerCallbacks runs last, after every
        // callback is set.
        feed = LiveFeedController(pager, player, true).apply {
            containerModeProvider = { CoordinatorMode.FEED }
            onRoomsLoaded = { rooms, _, _ -> loaded += rooms.map { it.roomId } }
            onRoomsAppended = { rooms, total, _, _ -> appended += rooms.map { it.roomId } to total }
            bindPagerCallbacks()
        }
        // Layout must give the pager a height before swipes have any distance to act on.
        idle { pager.height > 0 }
    }

    @After fun stop() {
        feed.release()
        backend.close()
    }

    /** Runs the main looper (and its animation clock) until [done], while IO work runs on its threads. */
    private fun idle(done: () -> Boolean) {
        // At most 1000 rounds; each advances the looper clock by 20 ms, so settle animations run,
        // and sleeps 10 ms of real time for IO threads.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }

    /**
     * Slot 1 holds the current room and slot 2 the next, as the recommend test shows with 10001
     * and 10004.
     */
    private fun centre(): LiveFeedRoom? = pager.getRoomAt(1)

    /**
     * The centre slot's video view sits inside a CoverView; tests assert on that cover's child at
     * index 1 and on its access mask.
     */
    private fun centreCover() = pager.getVideoView(1).parent as CoverView

    /**
     * The first y is a DOWN, the last an UP, the rest MOVEs, at x 100 and 16 ms apart with one
     * shared down time; for example 400, 380, 300, 100, 100 is a 300 px swipe up that ends still.
     */
    private fun drag(vararg ys: Float, on: View = pager) {
        val t = SystemClock.uptimeMillis()
        ys.forEachIndexed { i, y ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; ys.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            on.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L, action, 100f, y, 0))
        }
    }

    private fun loadRecommend() {
        feed.restoreRecommendNow()
        // Done only once the list has been reported and the first room, 10001, is playing.
        idle { loaded.isNotEmpty() && rtc.currentRoomId() == "10001" }
    }

    private fun applyPool(rooms: List<LiveFeedRoom>, start: String, ctx: FeedContext) {
        // applyRoomPool runs on Main in the runtime's dispatcher scope; the looper moves only
        // through idle, so the job's completion is awaited there.
        val job = SdkRuntime.dispatcher.launch(Dispatchers.Main) { feed.applyRoomPool(rooms, start, ctx, true, 1, true) }
        idle { job.isCompleted }
    }

    @Test fun recommendLoadsIntoPagerAndReportsRooms() {
        loadRecommend()
        // Live rooms by heat, one page of the backend's largest size.
        assertEquals(listOf(listOf("10001", "10004", "10002", "10005", "10003", "10006")), loaded)
        assertEquals("10001", centre()?.roomId)
        assertEquals("10004", pager.getRoomAt(2)?.roomId)
        assertEquals(0, feed.currentIndex)
    }

    @Test fun poolFromPageShowsItsStartRoom() {
        val rooms = runBlocking { FeedRepository.fetchDiscoverFeed(1, 6).rooms }
        applyPool(rooms, "10003", FeedContext.DISCOVER_FEED)
        assertEquals("10003", centre()?.roomId)
        // currentIndex is the start room's position in the pool; 10003 is third here.
        assertEquals(2, feed.currentIndex)
        assertEquals(FeedContext.DISCOVER_FEED, feed.feedContext)
        idle { rtc.currentRoomId() == "10003" }
    }

    @Test fun swipeSettlesNextRoomAndStartsItsPreview() {
        loadRecommend()
        drag(400f, 380f, 300f, 100f, 100f)
        // One swipe up settles on index 1, the next room, then waits for its stream.
        idle { feed.currentIndex == 1 && player.isStreamReady("10004") }
        assertEquals("10004", centre()?.roomId)
        assertEquals("preview", rtc.currentRtcMode())
        assertEquals(1, pager.getCurrentIndex())
    }

    @Test fun swipeOnTheGestureFrameWhereNoChildTakesTheDownMovesThePager() {
        loadRecommend()
        // A frame built around the existing pager; because no child takes the down, its vertical
        // swipe goes to the pager.
        val frame = LiveGestureFrameLayout(pager.context, null).apply { pagerView = pager; interceptVerticalForPager = true }
        drag(400f, 380f, 300f, 100f, 100f, on = frame)
        idle { feed.currentIndex == 1 }
        assertEquals("10004", centre()?.roomId)
    }

    @Test fun nearingTheEndAppendsTheNextPage() {
        loadRecommend()
        feed.selectNeighbor(1)
        idle { appended.isNotEmpty() }
        // Page two brings four rooms, for a total of ten.
        assertEquals(listOf(listOf("10007", "10008", "10009", "10012") to 10), appended)
        // With ten rooms, the last one, 10012, is at index 9, eight places after the current index
        // 1.
        assertEquals("10012", feed.findRoomAtOffset(8)?.roomId)
    }

    @Test fun lookupFindsARoomOnALaterPage() {
        loadRecommend()
        // lookupRoom suspends; running it on the dispatcher lets idle pump the looper while it
        // fetches page 2.
        val found = SdkRuntime.dispatcher.async { feed.lookupRoom("10009", 2, FeedContext.RECOMMEND) }
        idle { found.isCompleted }
        assertEquals("10009", runBlocking { found.await() }?.roomId)
        // Finding the room appended the page it was on, with the same rooms and total as nearing
        // the end does.
        assertEquals(listOf(listOf("10007", "10008", "10009", "10012") to 10), appended)
    }

    @Test fun closedRoomIsMarkedAndNotPlayed() {
        // The page still lists room 10011 as live; the backend has closed it.
        val closed = RoomParser.parseRoom(JSONObject().put("room_id", 10011).put("rtc_channel", "ch_10011").put("rtc_token", "t"))
        val open = runBlocking { FeedRepository.fetchRecommend(1, 6, "").rooms.first() }
        applyPool(listOf(closed, open), "10011", FeedContext.RECOMMEND)
        // The controller checks the room and marks it not live instead of playing it.
        idle { feed.findRoomById("10011")?.isLive == false }
        assertNull(rtc.currentRoomId())
        assertEquals(View.VISIBLE, centreCover().getChildAt(1).visibility)
        assertFalse(player.hasCover("10011"))
    }

    @Test fun paidRoomWithoutAccessShowsItsMask() {
        // The access mode is set before the pool, so the first bind already applies it.
        feed.updateAccessMode("paid", false)
        val rooms = runBlocking { FeedRepository.fetchDiscoverFeed(1, 6).rooms }
        applyPool(rooms, "10004", FeedContext.DISCOVER_FEED)
        val mask = centreCover().findViewWithTag<View>(CoverView.ACCESS_MASK_TAG)
        assertEquals("10004", centre()?.roomId)
        assertEquals(View.VISIBLE, mask.visibility)
        assertEquals(View.VISIBLE, centreCover().getChildAt(1).visibility)
        // Free and entitled hides the mask at once, with no looper idling.
        feed.updateAccessMode("free", true)
        assertEquals(View.GONE, mask.visibility)
    }

    @Test fun ticketShowRoomShowsItsPreviewOnceThePageSetsItsMask() {
        feed.updateAccessMode("free", true)
        val rooms = runBlocking { FeedRepository.fetchRecommend(1, 6, "").rooms }
        applyPool(rooms, "10006", FeedContext.RECOMMEND)
        idle { player.isStreamReady("10006") }
        // Even with its stream ready, the ticket room's cover child stays visible until the page
        // sets the mask.
        assertEquals(View.VISIBLE, centreCover().getChildAt(1).visibility)
        // live_setVideoMasked: the page has said how the ticket room's video shows.
        rtc.setTicketVideoMask(false, "10006")
        idle { centreCover().getChildAt(1).visibility == View.GONE }
    }

    @Test fun roomsAppendedToAnEmptyPagerFillItsCentre() {
        // An empty setRooms leaves the centre empty, so the single append has to bind it.
        pager.setRooms(emptyList(), 0)
        pager.appendRooms(listOf(RoomParser.parseRoom(JSONObject().put("room_id", 10001))))
        assertEquals("10001", centreCover().boundRoomId())
    }

    @Test fun failedRecommendLoadEndsTheLoadingState() {
        val loading = mutableListOf<Boolean>()
        feed.onLoadingChanged = { loading += it }
        backend.close()
        feed.restoreRecommendNow()
        idle { loading.isNotEmpty() }
        // A failed load still ends loading: one false, with no true before it.
        assertEquals(listOf(false), loading)
    }

    @Test fun pullToRefreshReloadsTheList() {
        val paused = mutableListOf<Boolean>()
        feed.onPreviewPausedChanged = { paused += it }
        loadRecommend()
        // A 200 px downward pull from the first room refreshes the list.
        drag(100f, 150f, 250f, 300f, 300f)
        idle { loaded.size == 2 }
        assertEquals(loaded[0], loaded[1])
        // Preview pauses for the refresh and resumes afterwards.
        assertEquals(listOf(true, false), paused)
        assertTrue(feed.currentIndex == 0 && centre()?.roomId == "10001")
        // Up, then back down past the start: the drag is undone before the pull, which leaves no cover displaced.
        drag(400f, 380f, 300f, 350f, 400f, 450f, 550f, 550f)
        // No idle runs between the drag and this check, so the cover is already back in place when
        // the gesture ends.
        assertEquals(0f, centreCover().translationY)
        idle { loaded.size == 3 }
    }
}
