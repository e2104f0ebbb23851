/*
 * Drives a paged feed of live rooms that is shown by a LiveFeedPager and played through a
 * PlayerController and the runtime's RTC client. It keeps the room list, the centred index, the
 * active FeedContext and the paging state. Pager events such as page selection, drags, directional
 * preloads, pull refresh and taps arrive through PagerEventListener, and RTC listeners report when
 * a stream is playing. Each of these ends in a "settle" of the centred room, which binds the
 * centre video view, may join the room over RTC, and shows the covers until frames are ready. Page
 * loads, recommend refreshes, access checks, cover prefetch and idle preloads run as coroutines on
 * SdkRuntime.dispatcher. Their results are applied on the main thread only while a captured
 * generation or sequence number still matches, so work for a replaced list is dropped.
 * bindPagerCallbacks must run before pager events are expected, and release clears that state
 * again.
 */
package com.zb.live.sdk.feed

import android.os.Looper
import android.view.TextureView
import android.view.View
import app.bridge.SdkRuntime
import app.live.room.CoordinatorMode
import app.feed.AccessRules
import app.feed.CoverWaitStyle
import app.feed.FeedContext
import app.feed.LiveFeedRoom
import app.feed.NativeDiagnostics
import app.feed.PagerReadiness
import app.feed.RecommendPage
import app.feed.TicketPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.log.Logger
import app.player.PlayerController
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import app.feed.CoverImageCache
import app.feed.FeedRepository
import feeddata.shouldReload
import app.feed.StatusPolicy
import app.feed.RoomFilter
import app.feed.canJoinRtc
import app.feed.copy
import app.feed.isPreview
import app.feed.rtcRoomId
import app.feed.streamId

/**
 * The recommendEnabled flag gates pull refresh, recommend resets and page loads in the RECOMMEND
 * context. The pager and player are used for the controller's whole life and are never replaced.
 */
internal class LiveFeedController(
    private val pager: LiveFeedPager,
    private val player: PlayerController,
    private val recommendEnabled: Boolean,
) {

    /**
     * Produces the settle Result for a room, which becomes playState.
     */
    private val settler = RoomFeedSettler(player)
    /**
     * Mirrors the list held by the pager. setRooms and appendRooms change both together, so
     * indices here and in the pager refer to the same room.
     */
    private val rooms = mutableListOf<LiveFeedRoom>()
    /**
     * Incremented by cancelPendingWork. Page loads capture it, and isCurrentGeneration compares it
     * together with feedContext before any result is applied.
     */
    private val generation = AtomicInteger(0)
    /**
     * Filled by the RTC ticket-mask listener through RoomFlagStore and read by the pager through
     * RoomFlagLookup. An entry is removed when its room closes, on a fresh purchased jump, or when
     * a room with a paid liveKind is preloaded.
     */
    private val purchasedRooms = mutableMapOf<String, Boolean>()
    /**
     * Per-room flag set by updateRoomLiveAccess and read by the pager through RoomPendingLookup. A
     * true entry turns off RTC preview for that room while paid access is granted, and the whole
     * map is cleared when access becomes granted.
     */
    private val roomLiveAccessStates = mutableMapOf<String, Boolean>()
    /**
     * These three values feed AccessRules.isPaidAccessAllowed. release puts them back to
     * unresolved, "paid" and false.
     */
    private var accessResolved = false
    private var accessMode: String = "paid"
    private var accessFlag: Boolean = false

    /**
     * A value of -1 means no room is centred. Several paths set it to -1 just before a forced
     * settleIndex, so that the target index never equals previousIndex and the full settle path
     * runs.
     */
    var currentIndex = -1
        private set
    @Volatile
    var feedContext = FeedContext.RECOMMEND
        private set
    /**
     * A snapshot of the recommend list and index, taken when applyRoomPool leaves RECOMMEND.
     * restoreRecommendBackup uses it once and then clears it.
     */
    private var backupRooms: List<LiveFeedRoom>? = null
    private var backupIndex = -1
    /**
     * Sent only with RECOMMEND page requests. It is cleared whenever the recommend pool starts
     * over.
     */
    private var poolToken = ""
    /**
     * The last page number loaded. Every load-more request asks for page + 1.
     */
    private var page = 0
    private var hasMore = true
    @Volatile
    private var loadingMore = false
    @Volatile
    private var refreshPending = false
    @Volatile
    private var playState: RoomFeedSettler.Result? = null
    private var playbackJob: Job? = null
    private var restoreJob: Job? = null
    private var preloadJob: Job? = null
    private var prefetchJob: Job? = null
    private var cardJob: Job? = null
    /**
     * Incremented by cancelCardJob. An access check compares the value it captured, through
     * currentGeneration, before closing a room.
     */
    private var cardSeq = 0
    /**
     * Incremented by cancelPreloadJob. An idle preload runs only while the value it captured still
     * equals this one.
     */
    private var preloadSeq = 0
    /**
     * True while the user drags the pager. While set, schedulePreload and a running idle preload
     * do nothing.
     */
    private var preloadSuspended = false
    private var loadMoreJob: Job? = null

    /**
     * When this is null, most callers treat the container as being in FEED mode.
     */
    var containerModeProvider: (() -> CoordinatorMode)? = null
    var onRoomClicked: ((LiveFeedRoom) -> Unit)? = null
    var onRoomSettled: ((LiveFeedRoom, Int) -> Unit)? = null
    var onPageSelected: ((room: LiveFeedRoom, index: Int) -> Unit)? = null
    var onNativeRoomSettled: ((room: LiveFeedRoom, index: Int) -> Unit)? = null
    var onPlaybackStateChanged: ((Boolean) -> Unit)? = null
    var onCoversVisibilityChanged: ((Boolean) -> Unit)? = null
    var onProgressUpdate: ((Int, Float, Int, String) -> Unit)? = null
    var onRoomsAppended: ((appended: List<LiveFeedRoom>, total: Int, hasMore: Boolean, page: Int) -> Unit)? = null
    var onRoomsLoaded: ((rooms: List<LiveFeedRoom>, hasMore: Boolean, page: Int) -> Unit)? = null
    var onLoadingChanged: ((Boolean) -> Unit)? = null
    var onPreviewPausedChanged: ((Boolean) -> Unit)? = null
    var onDragChanged: ((Boolean) -> Unit)? = null

    // The names the controller's other flows and function classes use for the state and steps above.
    private val visibleRoom get() = getCurrentRoom()
    private fun currentRoom() = getCurrentRoom()
    private val centerRoomIndex get() = currentIndex
    private val controllerToken get() = preloadSeq
    private val inFlight get() = loadMoreJob
    private val onPageScroll get() = onProgressUpdate
    private var isLoadingMore: Boolean
        @JvmName("loadingMoreFlag") get() = loadingMore
        @JvmName("updateLoadingMore") set(value) { loadingMore = value }
    private fun isLoadingMore() = loadingMore
    private fun setLoadingMore(value: Boolean) { loadingMore = value }
    private fun hasMoreRooms() = hasMore
    private fun setHasMore(value: Boolean) { hasMore = value }
    private fun page() = page
    private fun setPage(value: Int) { page = value }
    private fun poolToken() = poolToken
    private fun setPoolToken(value: String) { poolToken = value }
    private fun setRefreshPending(value: Boolean) { refreshPending = value }
    @JvmName("resetCurrentIndex") private fun setCurrentIndex(index: Int) { currentIndex = index }
    private fun setCurrentIndex(index: Int, context: FeedContext) = applyCurrentIndex(index)
    // The access-status check is tied to the card sequence, which every settle bumps.
    private fun currentGeneration() = cardSeq
    private fun callIsCurrentGeneration(gen: Int, ctx: FeedContext) = isCurrentGeneration(gen, ctx)
    private fun callFindRoomIndexInList(list: List<LiveFeedRoom>) = findRoomIndexInList(list)
    private fun callSetRooms(list: List<LiveFeedRoom>, index: Int) = setRooms(list, index)
    private fun callAppendRooms(list: List<LiveFeedRoom>) = appendRooms(list)
    private fun callSelectIndex(index: Int, notify: Boolean) = selectIndex(index, notify)
    private fun callOnRoomPurchased(index: Int, previousContext: FeedContext) = onRoomPurchased(index, previousContext)
    private fun callSettleRoom(room: LiveFeedRoom) = settleRoom(room)
    private fun callSettleRoom(index: Int, room: LiveFeedRoom, startPlayback: Boolean) = settleIndex(index, room, force = startPlayback)
    private fun settleRoom(position: Int, room: LiveFeedRoom) = settleIndex(position, room)
    private fun clearPendingPreload() = cancelPreloadJob()
    private fun setRoom(roomId: String) = focusRoom(roomId)
    private fun onFirstAudio(roomId: String) = showRoomCover(roomId)
    private fun markPromoted(roomId: String) {
        if (playState?.roomId == roomId) playState = playState?.copy(promoted = true)
    }

    // The names the room coordinator uses for the members below.
    @get:JvmName("currentRoomOrNull")
    val currentRoom: LiveFeedRoom? get() = getCurrentRoom()
    fun currentRoomFrom(): LiveFeedRoom? = getCurrentRoom()
    @JvmName("enableScroll")
    fun setScrollEnabled(enabled: Boolean) { scrollEnabled = enabled }
    fun recordEvent(phase: String, targetRoomId: String, sessionRoomId: String, extra: String) =
        reportRoomEvent(phase, targetRoomId, sessionRoomId, extra)
    fun logEvent(phase: String, targetRoomId: String, message: String) = reportRoomEvent(phase, targetRoomId, extra = message)
    fun isStreamSettled(room: LiveFeedRoom): Boolean = isRoomPlayingPreview(room)
    fun reloadRecommend() = restoreRecommendBackup()
    fun setAccessMode(mode: String, liveAccess: Boolean) = updateAccessMode(mode, liveAccess)
    /**
     * When ctx is null, the search runs in the feed context that is current at call time.
     */
    suspend fun lookupRoom(roomId: String, lookupPages: Int, ctx: FeedContext?): LiveFeedRoom? =
        resolvePreviewRoom(roomId, lookupPages, ctx ?: feedContext)
    /**
     * The offset is relative to currentIndex. With currentIndex -1, an offset of 1 returns the
     * first room, and any offset that lands outside the list returns null.
     */
    fun findRoomAtOffset(offset: Int): LiveFeedRoom? = rooms.getOrNull(currentIndex + offset)
    fun syncRoomPlayback(room: LiveFeedRoom) = scheduleRoomSettle(room)
    /** The entered room keeps the preview stream the pager already shows. */
    fun reuseStream(roomId: String) = hideCoversForRoom(roomId)
    /**
     * Room ids not present in the list are ignored.
     */
    fun startStream(roomId: String) {
        findRoomById(roomId)?.let { scheduleRoomSettle(it) }
    }
    /**
     * Goes straight to the RTC client, so it works whether or not the room is in this list.
     */
    fun setMuted(roomId: String, muted: Boolean) = SdkRuntime.requireRtc().setRoomRemoteMuted(muted, roomId)

    // The name the container's flag updater uses.
    fun applyCoverFlags(visible: Boolean) = setCoversVisible(visible)

    /**
     * Also pushed to the pager. While this is false, settleIndex ignores every call that is not
     * forced, including pager page selections.
     */
    var scrollEnabled = true
        set(value) {
            field = value
            pager.scrollEnabled = value
        }

    /**
     * Installs the pager's room lookups and the RTC listeners, then makes the pager visible with
     * the current scroll and pull-refresh settings. It must be called before any pager events are
     * expected, and release removes the same listeners and most of the lookups.
     */
    fun bindPagerCallbacks() {
        pager.centerStreamReady = PrimaryViewRoomCheck()
        pager.neighborVideoReady = RoomViewAttachedCheck()
        pager.ticketVideoMaskState = RoomFlagLookup()
        pager.appLiveAccessGuardRequired = IsFlagSetSupplier()
        pager.roomLiveAccessState = RoomPendingLookup()
        SdkRuntime.requireRtc().setPlayerStateListener { roomId, isPlaying ->
            onPlaybackStateChanged?.invoke(isPlaying)
            if (isPlaying) {
                // Posted to the pager thread, and the current room is checked again there, because
                // the user may have moved on before the post runs.
                pager.post {
                    if (getCurrentRoom()?.roomId == roomId) {
                        onStreamReady(roomId)
                    }
                }
            }
        }
        SdkRuntime.requireRtc().setRoomSelectionListener { selection, delivered ->
            val current = getCurrentRoom()
            // A selection counts as matching only when it was delivered and its viewId equals the
            // centred room's id.
            val match = delivered && selection.viewId == (current?.roomId ?: "")
            NativeDiagnostics.logSelection(
                current?.roomId,
                selection.requestedViewId,
                selection.viewId,
                selection.userVideoUrl != null,
                selection.code,
                selection.msg,
                match,
            )
            // Undelivered selections are logged above but produce no room event.
            if (!delivered) return@setRoomSelectionListener
            if (match) {
                reportRoomEvent("selection_verified", selection.viewId)
            } else {
                reportRoomEvent("selection_stale_verify", selection.viewId)
            }
        }
        SdkRuntime.requireRtc().setTicketMaskListener(RoomFlagStore())
        SdkRuntime.requireRtc().setFirstAudioListener { roomId, userId ->
            NativeDiagnostics.logFirstAudio(roomId, userId)
        }
        // The listener is installed after the lookups, so the first pager events can already query
        // them.
        pager.listener = PagerEventListener()
        pager.scrollEnabled = scrollEnabled
        updatePullRefresh()
        pager.setVisibility(View.VISIBLE)
    }

    /**
     * Returns null for -1 or any index left outside the list after it shrank.
     */
    fun getCurrentRoom(): LiveFeedRoom? = if (currentIndex in rooms.indices) rooms[currentIndex] else null

    /**
     * Maps the "no room" value -1 to 0.
     */
    fun getSafeIndex(): Int = currentIndex.coerceAtLeast(0)

    /**
     * Slot 1 is the centre page. Neighbour preloads use slot 0 for the previous room and slot 2
     * for the next one.
     */
    fun getVideoView(): TextureView = pager.getVideoView(1)

    /**
     * Only compares the RTC session's room id. Unlike isRoomPlayingPreview, it says nothing about
     * whether frames have arrived.
     */
    fun isRoomPlaying(room: LiveFeedRoom): Boolean = SdkRuntime.requireRtc().currentRoomId() == room.roomId

    /**
     * True only when the last settle result is for this room and its primary view reported ready.
     */
    fun isRoomPlayingPreview(room: LiveFeedRoom): Boolean {
        val state = playState ?: return false
        return state.roomId == room.roomId && state.isPrimaryReady()
    }

    fun refreshPager() {
        pager.clearPending()
    }

    /**
     * Aligns the index and hides the covers without settling. Ids that are not in the list leave
     * everything unchanged.
     */
    fun focusRoom(roomId: String) {
        val index = rooms.indexOfFirst { it.roomId == roomId }
        if (index < 0) return
        applyCurrentIndex(index)
        setCoversVisible(false)
    }

    fun refreshRoomCover(roomId: String) {
        showRoomCover(roomId)
    }

    fun hideCoversForRoom(roomId: String) {
        if (getCurrentRoom()?.roomId != roomId) return
        setCoversVisible(false)
    }

    /**
     * Re-posts itself to the main thread when called off it. It is skipped in ROOM mode or when
     * the list is empty. The index is clamped first: with 3 rooms, -1 becomes 0 and 7 becomes 2.
     * The room is then selected without onRoomSettled once the pager is laid out.
     */
    fun resumeVisibleRoom() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            pager.post { resumeVisibleRoom() }
            return
        }
        if (containerModeProvider?.invoke() == CoordinatorMode.ROOM) {
            NativeDiagnostics.logResumeSkipped("room_mode")
            return
        }
        if (rooms.isEmpty()) {
            NativeDiagnostics.logResumeSkipped("empty_rooms")
            return
        }
        val index = currentIndex.coerceIn(0, rooms.lastIndex)
        NativeDiagnostics.logResume(rooms[index].roomId, index)
        postToPager { selectIndex(index, notify = false) }
    }

    /**
     * A callback for a room other than the centred one is only logged. When no room is centred,
     * the callback is still processed.
     */
    fun onStreamReady(roomId: String) {
        val currentRoomId = getCurrentRoom()?.roomId
        if (currentRoomId != null && currentRoomId != roomId) {
            NativeDiagnostics.logStaleStreamReady(roomId, currentRoomId)
            return
        }
        val state = playState
        // The state is upgraded only while the player also reports the room active, so a late
        // callback cannot mark an unjoined room ready.
        if (state != null && state.roomId == roomId && !state.isPrimaryReady() && player.isRoomActive(roomId)) {
            playState = state.copy(primaryReady = true)
        }
        showRoomCover(roomId)
        // In ROOM mode the room is settled again after layout, so the view binding follows the
        // now-playing stream.
        if (containerModeProvider?.invoke() == CoordinatorMode.ROOM && currentRoomId == roomId) {
            val room = findRoomById(roomId)
            if (room != null) {
                postToPager { settleRoom(room) }
            }
        }
    }

    /**
     * TicketPolicy decides whether the jump needs fresh playback. If so, pending preload and
     * playback are cancelled and both per-room flags of the target are dropped, so the pager does
     * not keep showing the old mask. In every case the target is then aligned and shown behind its
     * covers.
     */
    private fun onRoomPurchased(index: Int, previousContext: FeedContext) {
        if (TicketPolicy.needsTicketRefresh(
                previousContext,
                containerModeProvider?.invoke() == CoordinatorMode.ROOM,
                currentIndex,
                index,
            )
        ) {
            cancelPreloadJob()
            playbackJob?.cancel()
            playbackJob = null
            playState = null
            roomLiveAccessStates.remove(rooms[index].roomId)
            purchasedRooms.remove(rooms[index].roomId)
            Logger.info("LiveFeed", "purchased_jump_fresh_playback from=$currentIndex to=$index room=${rooms[index].roomId}")
            player.clearVideoView()
        }
        showPager()
        applyCurrentIndex(index)
        setCoversVisible(true)
    }

    fun getContext(): FeedContext = feedContext

    /**
     * Re-posts itself to the main thread, because view visibility and layout must change there.
     */
    fun showPager() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            pager.post { showPager() }
            return
        }
        pager.setVisibility(View.VISIBLE)
        pager.requestLayout()
        pager.invalidate()
    }

    /**
     * Replaces the whole list with a room pool. Pending loads and the card check are cancelled
     * first, so none of their results can land on the new list. The recommend list is backed up
     * only while leaving RECOMMEND with rooms, so a second pool applied on top keeps the original
     * backup.
     */
    suspend fun applyRoomPool(
        list: List<LiveFeedRoom>,
        startRoomId: String,
        ctx: FeedContext,
        preview: Boolean,
        pageNum: Int,
        more: Boolean,
    ) {
        cancelPendingWork()
        cancelCardJob()
        if (feedContext == FeedContext.RECOMMEND && rooms.isNotEmpty()) {
            backupRooms = rooms.toList()
            backupIndex = currentIndex.coerceAtLeast(0)
        }
        feedContext = ctx
        updatePullRefresh()
        page = pageNum
        // RECOMMEND always allows paging, the three paged pool contexts take the caller's flag,
        // and any other context never loads more.
        hasMore = when (ctx) {
            FeedContext.RECOMMEND -> true
            FeedContext.DISCOVER_FEED,
            FeedContext.FOLLOW_RECOMMEND,
            FeedContext.FOLLOWING,
            -> more
            else -> false
        }
        if (ctx == FeedContext.RECOMMEND) poolToken = ""
        cancelPreloadJob()
        player.stopAll()
        // Duplicates are removed keeping the first occurrence, and an unknown start id falls back
        // to 0. For example, [A, B, A, C] with start C becomes [A, B, C] with index 2, and with
        // start X the index is 0.
        val uniq = list.distinctBy { it.roomId }
        val startIdx = uniq.indexOfFirst { it.roomId == startRoomId }.coerceAtLeast(0)
        setRooms(uniq, startIdx)
        // With an empty list, applyCurrentIndex(0) is out of range and returns, so currentIndex
        // keeps its earlier value.
        if (!preview || uniq.isEmpty()) {
            applyCurrentIndex(startIdx)
        } else {
            // Non-recommend pools wait for the pager to be laid out, so that slot 1 has a usable
            // video view.
            awaitPagerReady(ctx, startRoomId)
            currentIndex = -1
            settleIndex(startIdx, uniq[startIdx], force = true, modeOverride = resolveVideoMode(ctx))
        }
        NativeDiagnostics.logApply(ctx, uniq.size, startRoomId)
        reportRoomEvent(
            "pool_apply",
            startRoomId,
            extra = "preview=$preview size=${uniq.size} index=$startIdx list=[${NativeDiagnostics.describeRooms(uniq.map { it.roomId }, startIdx)}]",
        )
        Logger.info("LiveFeed", "applyRoomPool context=$ctx preview=$preview size=${uniq.size} start=$startRoomId index=$startIdx")
    }

    /**
     * The suspending form: it waits for layout, settles, and then commits the settle to RTC.
     */
    suspend fun settleRoomWhenReady(room: LiveFeedRoom) {
        showPager()
        PagerReadiness.awaitLaidOut(pager)
        settleRoom(room)
        SdkRuntime.requireRtc().commitSettle()
    }

    /**
     * The non-suspending form: it posts the settle until after layout and does not commit it to
     * RTC.
     */
    fun scheduleRoomSettle(room: LiveFeedRoom) {
        showPager()
        postToPager { settleRoom(room) }
    }

    /**
     * Looks for the room in the current list, then waits for any in-flight page load and looks
     * again. After that it loads further pages itself. Each round claims the load-more slot on the
     * main thread, fetches on IO, and appends on the main thread only while the generation is
     * current. It returns null when the feed has no more pages, another load holds the slot, a
     * fetch fails, or the attempts run out.
     */
    suspend fun resolvePreviewRoom(roomId: String, lookupPages: Int, ctx: FeedContext): LiveFeedRoom? {
        findRoomOnMain(ctx, roomId)?.let { return it }
        // The job is read on the main thread, where loadMoreRooms replaces it.
        val pendingJob = withContext(Dispatchers.Main) { loadMoreJob }
        pendingJob?.join()
        findRoomOnMain(ctx, roomId)?.let { return it }
        // The number of extra pages to fetch is lookupPages clamped to 0..2, so a room far
        // down the list can be reached by several page loads before giving up.
        val attempts = TicketPolicy.clampTicketStatus(lookupPages)
        var attempt = 0
        while (attempt < attempts) {
            val request = withContext(Dispatchers.Main) {
                // No request is made when the feed has no more pages or a load is already running,
                // and the search ends there.
                if (!hasMore || loadingMore) {
                    null
                } else {
                    loadingMore = true
                    PageRequest(feedContext, generation.get(), page + 1, poolToken)
                }
            } ?: return null
            val pageResult: RecommendPage? = try {
                withContext(Dispatchers.IO) {
                    fetchResult(request)
                }
            } catch (e: CancellationException) {
                // Release the load-more slot even when the caller is cancelled.
                withContext(NonCancellable + Dispatchers.Main) {
                    if (isCurrentGeneration(request.generation, request.context)) {
                        loadingMore = false
                    }
                }
                throw e
            }
            val room = withContext(Dispatchers.Main) {
                // A stale generation leaves loadingMore alone, because cancelPendingWork has
                // already reset it for the new feed.
                if (!isCurrentGeneration(request.generation, request.context)) return@withContext null
                loadingMore = false
                if (pageResult == null) return@withContext null
                if (request.context == FeedContext.RECOMMEND) poolToken = pageResult.poolToken
                hasMore = pageResult.hasMore
                page = pageResult.page
                appendRooms(pageResult.rooms)
                // The room counts as found only when the feed context is still the one the caller
                // asked about.
                if (feedContext == ctx) findRoomById(roomId) else null
            }
            if (room != null) return room
            // A failed fetch ends the search. A page that loaded but did not contain the room uses
            // up one attempt.
            if (pageResult == null) return null
            attempt++
        }
        return null
    }

    private suspend fun findRoomOnMain(ctx: FeedContext, roomId: String): LiveFeedRoom? =
        withContext(Dispatchers.Main) {
            if (feedContext == ctx) findRoomById(roomId) else null
        }

    /**
     * Rooms whose ids are already listed are skipped. When nothing new remains, neither the pager
     * nor onRoomsAppended is called.
     */
    private fun appendRooms(incoming: List<LiveFeedRoom>) {
        val existingIds = rooms.map { it.roomId }.toSet()
        val toAppend = incoming.filter { it.roomId !in existingIds }
        if (toAppend.isEmpty()) return
        rooms.addAll(toAppend)
        pager.appendRooms(toAppend)
        NativeDiagnostics.logAppend(feedContext, page, toAppend.size, rooms.size, hasMore)
        onRoomsAppended?.invoke(toAppend, rooms.size, hasMore, page)
        Logger.info("LiveFeed", "append ctx=$feedContext count=${toAppend.size} total=${rooms.size} hasMore=$hasMore")
    }

    /**
     * Moves the pager to the neighbour and settles it with force, so it works even while scrolling
     * is disabled. It returns null without any change when the target falls outside the list.
     */
    fun selectNeighbor(offset: Int): LiveFeedRoom? {
        val targetIndex = currentIndex + offset
        if (targetIndex !in rooms.indices) return null
        pager.selectPage(targetIndex, false)
        val room = rooms[targetIndex]
        settleIndex(targetIndex, room, force = true)
        return room
    }

    private fun verifySecondaryFrame(roomId: String) {
        val currentRoomId = getCurrentRoom()?.roomId ?: return
        if (currentRoomId != roomId) {
            reportRoomEvent("secondary_frame_neighbor", currentRoomId, extra = "secondaryFrame=$roomId")
            pager.refresh()
            return
        }
        if (player.isRoomActive(roomId)) {
            showRoomCover(roomId)
            return
        }
        val room = findRoomById(roomId) ?: return
        if (player.canSwitchTo(room)) {
            NativeDiagnostics.markRoomAccess(roomId, true)
            showRoomCover(roomId)
            return
        }
        pager.refresh()
    }

    fun findRoomById(roomId: String): LiveFeedRoom? = rooms.find { it.roomId == roomId }

    /**
     * Returns false only for an id that is not in the list. An already closed room returns true
     * without further changes.
     */
    fun markRoomClosed(roomId: String): Boolean {
        val idx = rooms.indexOfFirst { it.roomId == roomId }
        if (idx < 0) return false
        val old = rooms[idx]
        if (!old.isLive) return true
        val updated = old.copy(isLive = false)
        rooms[idx] = updated
        // The backup copy is updated too, so restoring the recommend list later still shows the
        // room as closed.
        backupRooms = backupRooms?.map { if (it.roomId == roomId) it.copy(isLive = false) else it }
        purchasedRooms.remove(roomId)
        pager.replaceRoom(idx, updated)
        // Closing the centred room tears down its playback and leaves the covers showing.
        if (idx == currentIndex) {
            cancelPreloadJob()
            playbackJob?.cancel()
            playbackJob = null
            player.stopAll()
            player.clearVideoView()
            playState = null
            setCoversVisible(true)
        }
        Logger.info("LiveFeed", "markRoomClosed room=$roomId index=$idx")
        return true
    }

    /**
     * Re-posts itself to the main thread. It then records the new access state, pushes the preview
     * flag for the centred room to RTC, and refreshes the pager.
     */
    fun updateAccessMode(mode: String, liveAccess: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            pager.post { updateAccessMode(mode, liveAccess) }
            return
        }
        val prevAccess = isAccessGranted()
        accessResolved = true
        // Any mode other than "paid" is stored as "free".
        accessMode = if (mode == "paid") "paid" else "free"
        accessFlag = liveAccess
        val curAccess = isAccessGranted()
        // Only the change from not granted to granted clears the per-room flags.
        if (curAccess && !prevAccess) {
            roomLiveAccessStates.clear()
        }
        val currentRoomId = getCurrentRoom()?.roomId
        if (currentRoomId != null) {
            val granted = roomLiveAccessStates[currentRoomId] == true
            // Preview is active only when access is granted and the room has no true flag. With
            // access granted and the flag true, preview turns off.
            SdkRuntime.requireRtc().setRoomPreviewActive(curAccess && !granted, currentRoomId)
        }
        pager.refresh()
    }

    private fun isAccessGranted(): Boolean = AccessRules.isPaidAccessAllowed(accessResolved, accessMode, accessFlag)

    fun notifyRoomAccess(roomId: String, requestId: String, liveAccess: Boolean) {
        pager.setPendingRequest(roomId, requestId, liveAccess)
    }

    /**
     * Blank ids are ignored. A call from off the main thread is re-posted to it.
     */
    fun updateRoomLiveAccess(roomId: String, liveAccess: Boolean) {
        if (roomId.isBlank()) return
        if (Looper.myLooper() != Looper.getMainLooper()) {
            pager.post { updateRoomLiveAccess(roomId, liveAccess) }
            return
        }
        roomLiveAccessStates[roomId] = liveAccess
        pager.refresh()
    }

    fun collectRoomIds(): List<String> = rooms.map { it.roomId }

    /**
     * Unlike settleIndex, this skips the cover, preload, load-more and access-check steps. It
     * aligns, settles, optionally notifies, and commits to RTC.
     */
    private fun selectIndex(index: Int, notify: Boolean) {
        if (index !in rooms.indices) return
        val room = rooms[index]
        applyCurrentIndex(index)
        settleRoom(room)
        if (notify) onRoomSettled?.invoke(room, index)
        SdkRuntime.requireRtc().commitSettle()
    }

    /**
     * For a closed room, playback stops and the covers stay up. Outside ROOM mode a paused preview
     * only shows covers. If RTC is already in the room, the centre view is rebound and the covers
     * stay up until the player reports the room active. A room that can join RTC is prepared, and
     * its video job starts only when a cover or a pending stream exists.
     */
    private fun settleRoom(room: LiveFeedRoom) {
        if (!room.isLive) {
            player.stopAll()
            player.clearVideoView()
            setCoversVisible(true)
            pager.refresh()
            return
        }
        if (containerModeProvider?.invoke() != CoordinatorMode.ROOM &&
            SdkRuntime.requireRtc().isPreviewPaused()
        ) {
            setCoversVisible(true)
            return
        }
        val videoView = pager.getVideoView(1)
        if (SdkRuntime.requireRtc().currentRoomId() == room.roomId) {
            SdkRuntime.requireRtc().bindVideoView(videoView)
            setCoversVisible(!player.isRoomActive(room.roomId))
        } else if (room.canJoinRtc) {
            player.prepareRoom(room, videoView)
            setCoversVisible(true)
            if (player.hasCover(room.roomId) || SdkRuntime.requireRtc().isStreamPending(room.roomId)) {
                startVideoJob(room, videoView)
            }
        } else {
            setCoversVisible(true)
        }
        pager.refresh()
    }

    /**
     * Moves the pager only when its own index differs. A jump is logged as drift, because normally
     * the pager has already moved there.
     */
    fun applyCurrentIndex(index: Int) {
        if (index !in rooms.indices) return
        val pagerAligned = pager.getCurrentIndex() == index
        currentIndex = index
        if (!pagerAligned) {
            pager.jumpToPage(index)
            NativeDiagnostics.logPagerEvent(
                "pager_align",
                feedContext.key,
                index,
                rooms[index].roomId,
                extra = "wasDrifted=true",
            )
        }
    }

    /**
     * The main settle path. An unforced call is dropped while scrolling is disabled, and indices
     * outside the list are always dropped.
     */
    fun settleIndex(index: Int, room: LiveFeedRoom, force: Boolean = false, modeOverride: CoordinatorMode? = null) {
        if (!scrollEnabled && !force) return
        if (index !in rooms.indices) return
        updatePullRefresh()
        // The video mode can be overridden, as applyRoomPool does per context. The container mode
        // always comes from the provider, with FEED used when it is null.
        val videoMode = modeOverride ?: (containerModeProvider?.invoke() ?: CoordinatorMode.FEED)
        val containerMode = containerModeProvider?.invoke() ?: CoordinatorMode.FEED
        val previousIndex = currentIndex
        // Settling the same index again refreshes the covers, preloads, paging and access check
        // without tearing down playback. The room is re-settled only when the container is not in
        // ROOM mode and preview is not paused.
        if (index == previousIndex && !force) {
            scheduleCardJob(index, room, containerMode)
            if (containerMode != CoordinatorMode.ROOM && !SdkRuntime.requireRtc().isPreviewPaused()) {
                settleRoom(room)
            }
            val streamReady = player.isStreamReady(room.roomId)
            setCoversVisible(!streamReady)
            if (streamReady) NativeDiagnostics.logStreamReady(room.roomId, "same_index_ready")
            schedulePreload(index)
            maybeLoadMore(index)
            pager.refresh()
            return
        }
        // When moving to a new room while access is granted, that room's stale per-room flag is
        // dropped before preview is computed below.
        if (index != previousIndex && isAccessGranted()) {
            roomLiveAccessStates.remove(room.roomId)
        }
        cancelPreloadJob()
        playbackJob?.cancel()
        playbackJob = null
        applyCurrentIndex(index)
        scheduleCardJob(index, room, containerMode)
        // A feed whose preview is paused keeps the new index but starts nothing. It only shows
        // covers and returns before the callbacks.
        if (videoMode == CoordinatorMode.FEED && SdkRuntime.requireRtc().isPreviewPaused()) {
            currentIndex = index
            setCoversVisible(true)
            Logger.info("LiveFeed", "settle skipped preview_paused room=${room.roomId} index=$index")
            return
        }
        val videoView = pager.getVideoView(1)
        val result = settler.settle(room, videoView, videoMode)
        val granted = roomLiveAccessStates[room.roomId] == true
        SdkRuntime.requireRtc().setRoomPreviewActive(isAccessGranted() && !granted, room.roomId)
        playState = result
        // The video job starts only when the primary view is not ready yet and there is a reason
        // to expect a stream: promotion, a cover, or a pending stream.
        if (!result.isPrimaryReady() && (result.isPromoted() || player.hasCover(room.roomId) || SdkRuntime.requireRtc().isStreamPending(room.roomId))) {
            startVideoJob(room, videoView)
        }
        val streamReady = player.isStreamReady(room.roomId)
        pager.setCoverWaitStyle(CoverWaitStyle.BLANK_LOADING)
        setCoversVisible(!streamReady)
        if (streamReady) {
            NativeDiagnostics.logStreamReady(room.roomId, if (result.isPromoted()) "promote_frame_ready" else "settle_stream_ready")
        }
        NativeDiagnostics.logSettled(
            index,
            room.roomId,
            SdkRuntime.requireRtc().currentRoomId(),
            SdkRuntime.requireRtc().currentRtcToken(),
            streamReady,
            !streamReady,
            SdkRuntime.requireRtc().currentRtcMode(),
        )
        reportRoomEvent(
            if (videoMode == CoordinatorMode.ROOM) "room_settle" else "feed_settle",
            room.roomId,
            extra = "promoted=${result.isPromoted()} streamReady=$streamReady videoMode=$videoMode containerMode=$containerMode",
        )
        onRoomSettled?.invoke(room, index)
        // In ROOM container mode, the native-settle callback fires in addition to onRoomSettled.
        if (containerMode == CoordinatorMode.ROOM) {
            NativeDiagnostics.logNativeSettle(
                "native_settle",
                index,
                room.roomId,
                sessionRoomId = SdkRuntime.requireRtc().currentRoomId() ?: "",
                roomList = NativeDiagnostics.describeRooms(collectRoomIds(), index),
            )
            onNativeRoomSettled?.invoke(room, index)
        }
        // The neighbour work is scheduled last, so it is keyed to the index that was just settled.
        prefetchNeighborRooms(index)
        schedulePreload(index)
        maybeLoadMore(index)
        pager.refresh()
        Logger.info("LiveFeed", "settle index=$index room=${room.roomId} videoMode=$videoMode containerMode=$containerMode ready=$streamReady")
    }

    /**
     * Prefetches the covers of up to four rooms, two on each side, skipping indices outside the
     * list and rooms without a cover URL. For example, index 0 in a 5-room list prefetches rooms 1
     * and 2. Any earlier prefetch is cancelled first.
     */
    fun prefetchNeighborRooms(index: Int) {
        cancelPrefetchJob()
        val urls = listOf(index - 2, index - 1, index + 1, index + 2)
            .mapNotNull { rooms.getOrNull(it)?.coverUrl }
        if (urls.isEmpty()) return
        prefetchJob = SdkRuntime.dispatcher.launch {
            prefetchNeighbors(urls, index)
        }
    }

    fun cancelPrefetchJob() {
        prefetchJob?.cancel()
        prefetchJob = null
    }

    /**
     * Keeps one video job at a time. It connects, joins the room quietly in preview mode unless
     * access is granted, and prepares the view only when both the join result and the RTC session
     * name this room. That check means a later join to another room is left untouched.
     */
    fun startVideoJob(room: LiveFeedRoom, video: TextureView) {
        playbackJob?.cancel()
        playbackJob = SdkRuntime.dispatcher.launch {
            SdkRuntime.requireRtc().ensureConnected()
            val joined = SdkRuntime.requireRtc().joinRoomQuiet(
                roomId = room.roomId,
                zegoRoomId = room.rtcRoomId(),
                streamId = room.streamId,
                previewMode = !isAccessGranted(),
                reason = if (isAccessGranted()) "video_job" else "video_job_preview",
            )
            if (joined == room.roomId && SdkRuntime.requireRtc().currentRoomId() == joined) {
                player.prepareRoom(room, video)
                if (player.isStreamReady(room.roomId)) {
                    // Reports the value of currentIndex at the moment the join completes, which
                    // can differ from the room's index if the user has moved on.
                    onPageSelected?.invoke(room, currentIndex)
                }
            }
        }
    }

    /**
     * Incrementing cardSeq makes an access check that is already past its network call stop in
     * closeIfStillCentred.
     */
    fun cancelCardJob() {
        cardSeq += 1
        cardJob?.cancel()
        cardJob = null
    }

    /**
     * An access check runs only for live rooms in the FEED container mode while the feed is
     * RECOMMEND.
     */
    fun scheduleCardJob(index: Int, room: LiveFeedRoom, mode: CoordinatorMode) {
        cancelCardJob()
        if (mode == CoordinatorMode.FEED && feedContext == FeedContext.RECOMMEND && room.isLive) {
            val token = cardSeq
            cardJob = SdkRuntime.dispatcher.launch(Dispatchers.IO) {
                accessStatusCheck(room, index, token)
            }
        }
    }

    /**
     * Queues an idle preload of the previous and next joinable rooms into slots 0 and 2, after the
     * configured delay, which is clamped so it is never negative. Nothing is queued while dragging
     * or when neither neighbour can join RTC.
     */
    fun schedulePreload(index: Int) {
        cancelPreloadJob()
        if (preloadSuspended) return
        val candidates = mutableListOf<Triple<LiveFeedRoom, Int, String>>()
        rooms.getOrNull(index - 1)?.let { if (it.canJoinRtc) candidates += Triple(it, 0, "idle_prev") }
        rooms.getOrNull(index + 1)?.let { if (it.canJoinRtc) candidates += Triple(it, 2, "idle_next") }
        if (candidates.isEmpty()) return
        val seq = preloadSeq
        val delayMs = SdkRuntime.requireConfig().feedPagerIdlePreloadMs.coerceAtLeast(0L)
        preloadJob = SdkRuntime.dispatcher.launch {
            scheduleIdlePreload(index, delayMs, seq, candidates)
        }
    }

    private fun cancelPreloadJob() {
        preloadSeq += 1
        preloadJob?.cancel()
        preloadJob = null
    }

    /**
     * Incrementing the generation makes every in-flight page load and refresh discard its result.
     * A pending refresh is cleared here, and the UI is told that preview is no longer paused.
     */
    fun cancelPendingWork() {
        generation.incrementAndGet()
        restoreJob?.cancel()
        restoreJob = null
        loadMoreJob?.cancel()
        loadMoreJob = null
        loadingMore = false
        if (refreshPending) {
            refreshPending = false
            onPreviewPausedChanged?.invoke(false)
        }
        cancelPrefetchJob()
    }

    /**
     * Returns to the recommend feed from a pool. It does nothing when already in RECOMMEND. The
     * backup is used once and then cleared.
     */
    fun restoreRecommendBackup(preview: Boolean = true) {
        if (feedContext == FeedContext.RECOMMEND) return
        cancelPendingWork()
        feedContext = FeedContext.RECOMMEND
        updatePullRefresh()
        hasMore = true
        cancelPreloadJob()
        player.stopAll()
        val list = backupRooms
        val idx = backupIndex
        backupRooms = null
        backupIndex = -1
        if (!list.isNullOrEmpty()) {
            setRooms(list)
            // The saved index is clamped to the list, and the current index is used only when none
            // was saved. For example, a backup index of 5 with 3 rooms gives 2.
            val index = if (idx >= 0) idx.coerceIn(0, list.lastIndex) else currentIndex.coerceIn(0, list.lastIndex)
            applyCurrentIndex(index)
            // With preview, currentIndex is set to -1 so the forced settle runs in full. Without
            // preview, the feed is marked active and only covers are shown.
            if (preview) {
                currentIndex = -1
                settleIndex(index, list[index], force = true)
            } else {
                currentIndex = index
                player.clearVideoView()
                SdkRuntime.requireRtc().setFeedActive(true)
                setCoversVisible(true)
            }
            Logger.info("LiveFeed", "restoreRecommendNav from backup size=${list.size} index=$index preview=$preview")
            return
        }
        // Without a backup, a non-preview return only reactivates the feed. A preview return
        // fetches a fresh recommend page when recommend is enabled.
        if (!preview) {
            player.clearVideoView()
            SdkRuntime.requireRtc().setFeedActive(true)
            return
        }
        if (recommendEnabled) {
            restoreRecommendNow()
        }
    }

    /**
     * The index passed to the pager is clamped, and an empty list gets index 0. This does not
     * change currentIndex.
     */
    private fun setRooms(list: List<LiveFeedRoom>, index: Int = 0) {
        rooms.clear()
        rooms.addAll(list)
        val safeIndex = if (list.isNotEmpty()) index.coerceIn(0, list.lastIndex) else 0
        pager.setRooms(list, safeIndex)
    }

    /**
     * Keeps the same room centred when it appears in the new list, otherwise the same position
     * clamped to the list, otherwise 0. For example, if room B was centred and the new list is [A,
     * B], the result is 1.
     */
    private fun findRoomIndexInList(list: List<LiveFeedRoom>): Int {
        if (list.isEmpty()) return 0
        val currentRoomId = getCurrentRoom()?.roomId
        if (currentRoomId != null) {
            val idx = list.indexOfFirst { it.roomId == currentRoomId }
            if (idx >= 0) return idx
        }
        if (currentIndex >= 0) return currentIndex.coerceIn(0, list.lastIndex)
        return 0
    }

    /**
     * Without the bypass, this is a pull refresh. It is ignored while a refresh is pending,
     * outside RECOMMEND, or when the container is not in FEED mode. Either form resets the paging
     * state and fetches page 1 on IO with the current generation.
     */
    fun resetToRecommend(bypassPreviewPaused: Boolean = false) {
        if (!recommendEnabled) return
        if (!bypassPreviewPaused) {
            if (refreshPending || feedContext != FeedContext.RECOMMEND) return
            if ((containerModeProvider?.invoke() ?: CoordinatorMode.FEED) != CoordinatorMode.FEED) return
        }
        cancelPendingWork()
        cancelCardJob()
        // The refreshPending flag and callback mark the pending fetch so the UI can pause preview;
        // the bypass path skips this and plays as soon as rooms arrive.
        if (!bypassPreviewPaused) {
            refreshPending = true
            onPreviewPausedChanged?.invoke(true)
        }
        feedContext = FeedContext.RECOMMEND
        backupRooms = null
        poolToken = ""
        page = 0
        hasMore = true
        val gen = generation.get()
        restoreJob = SdkRuntime.dispatcher.launch(Dispatchers.IO) {
            refreshRecommend(bypassPreviewPaused, gen)
        }
    }

    fun restoreRecommendNow() {
        if (!recommendEnabled) return
        resetToRecommend(bypassPreviewPaused = true)
    }

    /**
     * Loads more once the index is within 5 of the end. With 20 rooms, index 15 triggers a load
     * and index 14 does not.
     */
    fun maybeLoadMore(index: Int) {
        if (!feedContext.isPaged()) return
        if (!hasMore || loadingMore) return
        if (index >= rooms.size - 5) loadMoreRooms()
    }

    /**
     * Captures the page, token, context, generation and known ids before launching, so the
     * coroutine works on a fixed snapshot while the list can change.
     */
    fun loadMoreRooms() {
        if (!hasMore || loadingMore || (!recommendEnabled && feedContext == FeedContext.RECOMMEND)) return
        loadingMore = true
        val nextPage = page + 1
        val token = poolToken
        val ctx = feedContext
        val gen = generation.get()
        val existingIds = rooms.map { it.roomId }.toHashSet()
        loadMoreJob?.cancel()
        loadMoreJob = SdkRuntime.dispatcher.launch(Dispatchers.IO) {
            LoadMoreCoroutine(this@LiveFeedController, nextPage, token, gen, ctx, existingIds).run()
        }
    }

    /**
     * Called off the main thread, it hops to Dispatchers.Main.immediate. The flag and the callback
     * change together, on that thread.
     */
    fun setCoversVisible(visible: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SdkRuntime.dispatcher.launch {
                withContext(Dispatchers.Main.immediate) {
                    setCoversVisible(visible)
                }
            }
            return
        }
        pager.setKeepCoversVisible(visible)
        onCoversVisibilityChanged?.invoke(visible)
    }

    /**
     * Covers stay up until the player reports the room's stream ready.
     */
    private fun showRoomCover(roomId: String) {
        pager.setCoverWaitStyle(CoverWaitStyle.BLANK_LOADING)
        setCoversVisible(!player.isStreamReady(roomId))
    }

    /**
     * Pull refresh is possible only with recommend enabled, in the RECOMMEND context, in the FEED
     * container mode.
     */
    fun updatePullRefresh() {
        val mode = containerModeProvider?.invoke() ?: CoordinatorMode.FEED
        pager.pullRefreshEnabled =
            recommendEnabled && feedContext == FeedContext.RECOMMEND && mode == CoordinatorMode.FEED
    }

    /**
     * Only the recommend feed follows the container mode. Every other context plays in ROOM mode.
     */
    fun resolveVideoMode(ctx: FeedContext): CoordinatorMode =
        if (ctx == FeedContext.RECOMMEND) containerModeProvider?.invoke() ?: CoordinatorMode.FEED
        else CoordinatorMode.ROOM

    /**
     * Returns at once for RECOMMEND. Other contexts show the pager and suspend until it is laid
     * out.
     */
    private suspend fun awaitPagerReady(ctx: FeedContext, startRoomId: String) {
        if (ctx == FeedContext.RECOMMEND) return
        showPager()
        PagerReadiness.awaitLaidOut(pager)
        NativeDiagnostics.logPagerEvent(
            "pool_enter_pager_ready",
            ctx.key,
            roomId = startRoomId,
            extra = "h=${pager.height} w=${pager.width}",
        )
    }

    /**
     * Runs the task now or after layout, so getVideoView and page selection see real sizes.
     */
    fun postToPager(task: () -> Unit) {
        PagerReadiness.whenLaidOut(pager, task)
    }

    /**
     * Cancels all jobs before detaching the RTC listeners. It then resets access, paging, context,
     * backup and list state to their initial values and hides the pager. After this,
     * bindPagerCallbacks is needed again.
     */
    fun release() {
        preloadSuspended = false
        cancelPendingWork()
        cancelCardJob()
        refreshPending = false
        cancelPreloadJob()
        playbackJob?.cancel()
        playbackJob = null
        SdkRuntime.requireRtc().setRoomSelectionListener(null)
        SdkRuntime.requireRtc().setFirstAudioListener(null)
        SdkRuntime.requireRtc().setPlayerStateListener(null)
        SdkRuntime.requireRtc().setTicketMaskListener(null)
        purchasedRooms.clear()
        roomLiveAccessStates.clear()
        accessResolved = false
        accessMode = "paid"
        accessFlag = false
        pager.ticketVideoMaskState = null
        pager.appLiveAccessGuardRequired = null
        pager.roomLiveAccessState = null
        player.clearVideoView()
        currentIndex = -1
        poolToken = ""
        page = 0
        hasMore = true
        feedContext = FeedContext.RECOMMEND
        backupRooms = null
        backupIndex = -1
        rooms.clear()
        pager.listener = null
        pager.setVisibility(View.GONE)
    }

    /**
     * Adds the feed context, index, RTC session and stream state to each event. An unknown RTC
     * room is logged as blank.
     */
    fun reportRoomEvent(phase: String, targetRoomId: String, sessionRoomId: String = "", extra: String = "") {
        val currentRoomId = SdkRuntime.requireRtc().currentRoomId() ?: ""
        NativeDiagnostics.logRoomEvent(
            phase,
            feedContext.key,
            currentIndex,
            targetRoomId,
            currentRoomId,
            SdkRuntime.requireRtc().currentRtcToken() ?: "",
            sessionRoomId,
            streamActive = currentRoomId.isNotBlank() && player.isRoomActive(currentRoomId),
            streamReady = player.isStreamReady(targetRoomId),
            extra = extra,
        )
    }

    /**
     * Both values must match. Replacing the list increments the generation, and changing the
     * context alone also invalidates a result.
     */
    private fun isCurrentGeneration(gen: Int, ctx: FeedContext): Boolean =
        gen == generation.get() && ctx == feedContext

    /**
     * A snapshot of one page load: the context and generation for the staleness check, and the
     * page and pool token for the request.
     */
    data class PageRequest(
        val context: FeedContext,
        val generation: Int,
        val page: Int,
        val poolToken: String,
    )


    private suspend fun prefetchNeighbors(covers: List<String>, index: Int) {
        CoverImageCache.prefetch(covers)
        Logger.d("LiveFeed", "prefetch covers around index=$index count=${covers.size}")
    }

    /**
     * Fetches the first recommend page of 15 rooms with no pool token. A failure keeps the current
     * list and only clears the pending and loading state. On success the same room stays centred
     * when possible, and currentIndex is set to -1 first so the forced settle runs in full. An
     * empty page empties the list and stops the player.
     */
    private suspend fun refreshRecommend(initial: Boolean, callGeneration: Int) {
        // Refresh the access token up front; the outcome is ignored.
        runCatching { SdkRuntime.requireAuth().ensureValidAccessToken() }
        val page = runCatching {
            FeedRepository.fetchRecommend(
                pageIndex = 1,
                pageSize = 15,
                poolToken = "",
            )
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            Logger.e("LiveFeed", "recommend refresh failed initial=$initial; keep current feed", throwable)
            withContext(Dispatchers.Main) {
                if (!callIsCurrentGeneration(callGeneration, FeedContext.RECOMMEND)) return@withContext
                // The initial flag is the bypass flag. Only a normal refresh set refreshPending,
                // so only that path clears it.
                if (!initial) {
                    setRefreshPending(false)
                    onPreviewPausedChanged?.invoke(false)
                }
                onLoadingChanged?.invoke(false)
            }
            return
        }
        withContext(Dispatchers.Main) {
            if (!callIsCurrentGeneration(callGeneration, FeedContext.RECOMMEND)) return@withContext
            if (!initial) {
                setRefreshPending(false)
                onPreviewPausedChanged?.invoke(false)
            }
            setPoolToken(page.poolToken)
            setPage(page.page)
            setHasMore(page.hasMore)
            if (page.rooms.isNotEmpty()) {
                val targetIndex = callFindRoomIndexInList(page.rooms)
                callSetRooms(page.rooms, targetIndex)
                onRoomsLoaded?.invoke(page.rooms, page.hasMore, this@LiveFeedController.page)
                setCurrentIndex(-1)
                val room = page.rooms[targetIndex]
                callSettleRoom(targetIndex, room = room, startPlayback = true)
            } else {
                setRooms(page.rooms)
                onRoomsLoaded?.invoke(page.rooms, page.hasMore, this@LiveFeedController.page)
                setCurrentIndex(-1)
                player.stop()
                Logger.w("LiveFeed", "recommend empty")
            }
        }
    }

    private suspend fun scheduleDualPromoteFallback(room: LiveFeedRoom, target: TextureView) {
        delay(DUAL_PROMOTE_FALLBACK_DELAY_MS)
        withContext(Dispatchers.Main) {
            if (visibleRoom?.roomId != room.roomId) return@withContext
            player.promote(room, target)
            markPromoted(room.roomId)
        }
    }

    /**
     * Checks the preload conditions after the delay and again on the main thread, because a drag
     * or a new settle can happen during the thread switch. Nothing is preloaded while the centred
     * room is waiting on a dual stream. A candidate without a texture is skipped on its own, while
     * a drag or a new sequence stops all remaining candidates.
     */
    private suspend fun scheduleIdlePreload(
        targetIndex: Int,
        preloadDelayMs: Long,
        token: Int,
        candidates: List<Triple<LiveFeedRoom, Int, String>>,
    ) {
        if (preloadDelayMs > 0) {
            delay(preloadDelayMs)
        }
        if (!shouldReload(preloadSuspended, targetIndex, centerRoomIndex, token == controllerToken)) {
            return
        }

        withContext(Dispatchers.Main) {
            if (!shouldReload(preloadSuspended, targetIndex, centerRoomIndex, token == controllerToken)) {
                return@withContext
            }
            val centerRoomId = rooms.getOrNull(targetIndex)?.roomId
            if (centerRoomId != null && player.isWaitingDual(centerRoomId)) {
                NativeDiagnostics.reportPreloadSkip(centerRoomId, "idle_protect_wait_dual")
                return@withContext
            }
            candidates.forEach { (room, index, source) ->
                if (preloadSuspended || token != controllerToken) return@withContext
                val target = pager.textureViewAt(index)
                if (target == null) {
                    NativeDiagnostics.reportPreloadSkip(room.roomId, "idle_no_texture")
                    return@forEach
                }
                player.preload(room, target, source)
                Logger.d("LiveFeed", "idle preload room=${room.roomId} slot=$index source=$source")
            }
        }
    }

    private fun setKeepCoversVisible(value: Boolean) {
        setCoversVisible(value)
    }

    companion object {
        private const val DUAL_PROMOTE_FALLBACK_DELAY_MS = 1500L
    }

    /**
     * Closes the room only when the status call returns false. A true or null result, or a
     * failure, leaves the room as it is.
     */
    private suspend fun accessStatusCheck(room: LiveFeedRoom, index: Int, generation: Int) {
        // The token is fetched first; its result and any failure are ignored.
        runCatching { SdkRuntime.requireAuth().ensureValidAccessToken() }
        val result = runCatching { FeedRepository.fetchAccessStatus(room.roomId) }
        result.exceptionOrNull()?.let { Logger.warn("LiveFeed", "access-status failed room=${room.roomId}: ${it.message}") }
        if (result.getOrNull() != false) return
        withContext(Dispatchers.Main) { closeIfStillCentred(generation, index, room) }
    }

    /**
     * The generation passed in is the cardSeq value captured at scheduling. The room closes only
     * if it is still centred at the same index, is a preview, and the feed is still RECOMMEND in
     * the FEED container mode.
     */
    private fun closeIfStillCentred(generation: Int, index: Int, room: LiveFeedRoom) {
        if (generation != currentGeneration()) return
        if (containerModeProvider?.invoke() != CoordinatorMode.FEED) return
        if (feedContext != FeedContext.RECOMMEND) return
        val indexedRoom = rooms.getOrNull(index) ?: return
        if (currentIndex == index && indexedRoom.roomId == room.roomId && indexedRoom.isPreview()) {
            NativeDiagnostics.roomEvent("recommend_access_status", room.roomId, detail = "index=$index")
            // The settled callback fires only when markRoomClosed reports a change, so a repeated
            // check does not notify twice.
            if (markRoomClosed(room.roomId)) {
                onRoomSettled?.invoke(rooms[index], index)
            }
        }
    }

    private suspend fun roomRequest(): PageRequest? {
        val context = feedContext
        if (!context.isPageable() || !hasMoreRooms() || isLoadingMore()) return null
        setLoadingMore(true)
        // The request records the feed generation and asks for the page after the last one
        // loaded.
        return PageRequest(context, generation.get(), page() + 1, poolToken())
    }

    /**
     * Failures other than cancellation become null, as does any context without a loader. Callers
     * treat null as a failed page.
     */
    private suspend fun fetchResult(request: PageRequest): RecommendPage? {
        val result = runCatching {
            when (request.context) {
                FeedContext.RECOMMEND -> FeedRepository.loadRecommend(request.page, 15, request.poolToken)
                FeedContext.DISCOVER_FEED -> FeedRepository.loadDiscoverFeed(request.page, 20)
                FeedContext.FOLLOW_RECOMMEND -> FeedRepository.loadFollowRecommend(request.page, 20)
                FeedContext.FOLLOWING -> FeedRepository.loadFollowing(request.page, 20)
                else -> null
            }
        }
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        return result.getOrNull()
    }

    private suspend fun foundRoom(request: PageRequest, fetched: RecommendPage?, context: FeedContext, roomId: String): LiveFeedRoom? {
        if (!isCurrentGeneration(request.generation, request.context)) return null
        setLoadingMore(false)
        val page = fetched ?: return null
        if (request.context == FeedContext.RECOMMEND) {
            setPoolToken(page.poolToken)
        }
        setPage(page.page)
        setHasMore(page.hasMore)
        if (page.rooms.isNotEmpty()) {
            appendRooms(page.rooms)
        }
        val newIndex = rooms.indexOfFirst { it.roomId == roomId }
        if (newIndex < 0) return null
        setCurrentIndex(newIndex, context)
        return rooms[newIndex]
    }

    /**
     * The RTC ticket-mask listener stores each room's flag and refreshes the pager so it redraws
     * the mask.
     */
    private inner class RoomFlagStore : (String, Boolean) -> Unit {
        override fun invoke(roomId: String, flag: Boolean) {
            purchasedRooms.put(roomId, flag)
            pager.refresh()
        }
    }

    /**
     * Returns null for rooms that have no flag recorded.
     */
    private inner class RoomPendingLookup : (String) -> Boolean? {
        override fun invoke(roomId: String): Boolean? = roomLiveAccessStates[roomId]
    }

    private inner class RoomFlagLookup : (String) -> Boolean? {
        override fun invoke(roomId: String): Boolean? = purchasedRooms[roomId]
    }

    /**
     * Answers whether the centred slot's view could be attached to the room.
     */
    private inner class PrimaryViewRoomCheck : (String) -> Boolean {
        override fun invoke(roomId: String): Boolean {
            val targetView = pager.getVideoView(1)
            return targetView != null && player.attachVideo(roomId, targetView)
        }
    }

    /**
     * Looks up the view showing the room and attaches it as a secondary view. It returns false
     * when no such view exists.
     */
    private inner class RoomViewAttachedCheck : (String) -> Boolean {
        override fun invoke(roomId: String): Boolean {
            val targetView = pager.findVideoView(roomId)
            return targetView != null && player.attachSecondary(roomId, targetView)
        }
    }

    /**
     * True while paid access is not granted.
     */
    private inner class IsFlagSetSupplier : () -> Boolean {
        override fun invoke(): Boolean {
            return !isAccessGranted()
        }
    }

    private inner class RoomSelectionReporter : (String, Int) -> Unit {
        override fun invoke(roomId: String, index: Int) {
            NativeDiagnostics.roomSelected(roomId, currentIndex)
            setRoom(roomId)
        }
    }

    private inner class FirstAudioReporter : (String, Int) -> Unit {
        override fun invoke(roomId: String, index: Int) {
            if (currentRoom()?.roomId == roomId) {
                NativeDiagnostics.report("ex_first_audio", position = currentIndex, roomId = roomId, userId = SdkRuntime.account.userId ?: "", cardSeq = player.getCardSeq(roomId), pageNo = player.getPage(roomId), status = "audio_before_or_with_video")
                onFirstAudio(roomId)
                pager.refresh()
            }
        }
    }

    /**
     * Routes the pager's callbacks into the controller. All of them act on the controller's state
     * directly.
     */
    private inner class PagerEventListener : LiveFeedPager.PagerListener {
        override fun onPageScrolled(position: Int, offset: Float, direction: Int, phase: String) {
            onPageScroll?.invoke(position, offset, direction, phase)
        }

        /**
         * Settles without force, so a page selection is ignored while scrolling is disabled.
         */
        override fun onPageSelected(position: Int, room: LiveFeedRoom) {
            NativeDiagnostics.markSettle("pager_settle")
            NativeDiagnostics.pageSettled(position, room.roomId, "pager")
            settleRoom(position, room)
        }

        /**
         * Preload stays suspended for the whole drag, and any queued idle preload is cancelled
         * when a drag starts.
         */
        override fun onDraggingChanged(dragging: Boolean) {
            preloadSuspended = dragging
            if (dragging) {
                clearPendingPreload()
            }
            val mode = containerModeProvider?.invoke()
            NativeDiagnostics.draggingChanged(dragging, pager.touchState(), pager.scrollState(), pager.scrollEnabled, mode?.name ?: "-")
            onDragChanged?.invoke(dragging)
        }

        /**
         * The room's flags are cleared first so the pager evaluates it again. Direction 0, no
         * centred room, or a closed room stops after that step. Otherwise the room preloads into
         * slot 2 when moving forward and slot 0 when moving back, unless the centred room is
         * holding preloads off.
         */
        override fun onPreload(room: LiveFeedRoom, direction: Int) {
            NativeDiagnostics.preloadRequested(room.roomId, direction)
            if (isAccessGranted()) {
                roomLiveAccessStates.remove(room.roomId)
                pager.refresh()
            }
            if (StatusPolicy.isPaid(room.liveKind)) {
                purchasedRooms.remove(room.roomId)
                pager.refresh()
            }
            if (direction == 0 || currentIndex < 0 || !room.isLive) return
            val centerRoomId = currentRoom()?.roomId
            if (centerRoomId != null && centerRoomId != room.roomId && player.isPreloadSuspended(centerRoomId)) {
                NativeDiagnostics.preloadSkipped(room.roomId, "protect_wait_dual")
                Logger.info("LiveFeed", "drag_preload_skip reason=protect_wait_dual center=$centerRoomId wanted=${room.roomId} dir=$direction")
                return
            }
            val targetView = if (direction > 0) pager.getVideoView(2) else pager.getVideoView(0)
            player.preload(room, targetView, "drag_dir_$direction")
            Logger.info("LiveFeed", "drag preload dir=$direction room=${room.roomId}")
        }

        /**
         * Cancels the idle preload, then follows the normal, non-bypass reset, which may ignore
         * the request.
         */
        override fun onPullRefresh() {
            cancelPreloadJob()
            resetToRecommend()
        }

        /**
         * Taps are forwarded only outside ROOM mode.
         */
        override fun onRoomTap(room: LiveFeedRoom) {
            if (containerModeProvider?.invoke() != CoordinatorMode.ROOM) {
                onRoomClicked?.invoke(room)
            }
        }
    }

    /**
     * Fetches pages starting from the captured page and token, filtering out rooms whose ids are
     * already known. While RoomFilter.shouldRetry says so, it moves on to the following page with
     * that page's token. The first accepted page is applied on the main thread. A failure releases
     * the load-more slot and stops.
     */
    class LoadMoreCoroutine(private val controller: LiveFeedController, private val startPage: Int, private val startPoolToken: String, private val generation: Int, private val context: FeedContext, private val knownRoomIds: MutableSet<String>) {
      suspend fun run() {
        // A failed token refresh is ignored; the page request still runs.
        runCatching { SdkRuntime.requireAuth().ensureValidAccessToken() }
        var accepted: RecommendPage? = null
        var page = startPage
        var poolToken = startPoolToken
        var attempt = 0

        // The generation is checked before every fetch, so switching the feed stops any further
        // retries.
        while (accepted == null) {
          if (!controller.callIsCurrentGeneration(generation, context)) {
            return
          }

          val pageResult = runCatching {
            when (context) {
              FeedContext.RECOMMEND ->
                FeedRepository.fetchRecommend(
                  pageIndex = page,
                  pageSize = 15,
                  poolToken = poolToken,
                )

              FeedContext.DISCOVER_FEED ->
                FeedRepository.fetchDiscoverFeed(
                  pageIndex = page,
                  pageSize = 20,
                )

              FeedContext.FOLLOW_RECOMMEND ->
                FeedRepository.fetchFollowRecommend(
                  pageIndex = page,
                  pageSize = 20,
                )

              FeedContext.FOLLOWING ->
                FeedRepository.fetchFollowing(
                  pageIndex = page,
                  pageSize = 20,
                )

              else -> return
            }
          }

          pageResult.onSuccess { result ->
            val filteredRooms = RoomFilter.filterNewRooms(
              knownRoomIds,
              result.rooms,
            )
            attempt++
            if (RoomFilter.shouldRetry(filteredRooms.size, result.hasMore, attempt)) {
              page = result.page + 1
              poolToken = result.poolToken
            } else {
              accepted = result.copy(rooms = filteredRooms)
            }
          }.onFailure { throwable ->
            if (throwable is CancellationException) {
              throw throwable
            }
            withContext(Dispatchers.Main) {
              LoadMoreFailureCoroutine(controller, generation, context).run()
            }
            Logger.v("LiveFeed", "loadMore failed context=$context page=$page")
            return
          }
        }

        withContext(Dispatchers.Main) {
          LoadMoreResultCoroutine(controller, generation, context, checkNotNull(accepted)).run()
        }
      }
    }

    /**
     * Clears loadingMore only for the current generation. A newer load may already hold the flag.
     */
    class LoadMoreFailureCoroutine(private val controller: LiveFeedController, private val generation: Int, private val context: FeedContext) {
      suspend fun run() {
        if (controller.callIsCurrentGeneration(generation, context)) {
          controller.isLoadingMore = false
        }
      }
    }

    /**
     * Runs on the main thread. For the current generation it releases the slot, updates the paging
     * state, and appends any rooms that are left.
     */
    class LoadMoreResultCoroutine(private val controller: LiveFeedController, private val generation: Int, private val context: FeedContext, private val result: RecommendPage) {
      suspend fun run() {
        if (!controller.callIsCurrentGeneration(generation, context)) return
        controller.isLoadingMore = false
        if (context == FeedContext.RECOMMEND) {
          controller.poolToken = result.poolToken
        }
        controller.page = result.page
        controller.hasMore = result.hasMore
        if (result.rooms.isNotEmpty()) {
          controller.callAppendRooms(result.rooms)
        }
      }
    }

    /**
     * Releases the load-more slot after a page request for the current generation finishes.
     */
    class PoolRoomResultCoroutine(private val controller: LiveFeedController, private val request: PageRequest) {
      suspend fun run() {
        if (controller.callIsCurrentGeneration(request.generation, request.context)) {
          controller.isLoadingMore = false
        }
      }
    }

    /**
     * Returns the page load job only while it is still active.
     */
    class InFlightCoroutine(private val controller: LiveFeedController) {
      suspend fun run(): Job? {
        return controller.inFlight?.takeIf { it.isActive }
      }
    }

    /**
     * When the room is listed, it is centred through the purchased-room path, with the given
     * context passed as the previous context. It returns null when the room is not listed.
     */
    class AlignIfPresentCoroutine(private val controller: LiveFeedController, private val context: FeedContext, private val roomId: String) {
      suspend fun run(): LiveFeedRoom? {
        val index = controller.rooms.indexOfFirst { it.roomId == roomId }
        if (index < 0) return null
        controller.callOnRoomPurchased(index, context)
        return controller.rooms[index]
      }
    }

    /**
     * Selects the index and fires onRoomSettled.
     */
    class PoolRefreshAction(private val controller: LiveFeedController, private val index: Int) : () -> Unit {
      override fun invoke() {
        controller.callSelectIndex(index, true)
      }
    }

    /**
     * Settles the room without changing the index or firing callbacks.
     */
    class RoomSettleAction(private val controller: LiveFeedController, private val room: LiveFeedRoom) : () -> Unit {
      override fun invoke() {
        controller.callSettleRoom(room)
      }
    }

    object RoomIdExtractor : (LiveFeedRoom) -> String {
      override fun invoke(it: LiveFeedRoom): String = it.roomId
    }
}
