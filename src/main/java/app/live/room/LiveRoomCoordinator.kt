package app.live.room

import app.bridge.SdkRuntime
import app.bridge.SdkRuntime.ImRoomIntentTicket
import app.feed.FeedContext
import app.feed.LiveFeedRoom
import app.feed.NativeDiagnostics
import app.feed.RoomEventTracker
import app.log.Logger
import app.player.PlayerController
import com.zb.live.sdk.feed.LiveFeedController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * Switches the screen between a swipeable feed and an entered live room. Each enter takes a
 * generation number, fetches an enter session off the main thread, joins IM alongside the RTC
 * upgrade, then applies room state and fires callbacks. An exit, a dispose or a newer enter
 * changes the generation, so in-flight work drops itself at its next isCurrentEnter check.
 * snapshotState packs the volatile fields for listeners.
 */
class LiveRoomCoordinator internal constructor(
    private val feedController: LiveFeedController,
    private val playerController: PlayerController,
) {
    /**
     * FEED until applyRoom sets ROOM. exitRoom and resetToFeed set it back. It is volatile because
     * enter coroutines and callers on other threads read it.
     */
    @Volatile
    var mode: CoordinatorMode = CoordinatorMode.FEED
        private set

    /**
     * isInRoom requires LIVE_ROOM. An ERROR surface makes onPagerSettled enter again and makes
     * snapshotState report no capabilities.
     */
    @Volatile
    private var surface: LiveOverlay = LiveOverlay.FEED_PREVIEW

    /**
     * The room last applied by applyRoom. enterRoomInternal also reads it as the previous room, to
     * prune when a different room is entered.
     */
    @Volatile
    private var pagerRoom: LiveFeedRoom? = null

    /**
     * Session of the applied room, or null in feed. isInRoom needs it to be non-null.
     */
    @Volatile
    private var roomSession: LiveEnterSession? = null

    /**
     * Set when enterRoomInternal starts and cleared by both exit paths. onPagerSettled passes its
     * businessRoomId to the IM-restore decision.
     */
    @Volatile
    private var pendingImTicket: SdkRuntime.ImRoomIntentTicket? = null

    /**
     * Holds the streaming flag that applyRoom was last given, which is the in-place upgrade result
     * or the session-only stream check. snapshotState reports it.
     */
    @Volatile
    private var streaming: Boolean = false

    /**
     * Cleared to null whenever an enter starts, a room is applied, or the coordinator returns to
     * feed.
     */
    @Volatile
    private var imRoomId: String? = null

    /**
     * Token that invalidates enters. enterRoomInternal increments it, while the pool paths only
     * capture it. Exits and dispose also increment it. Example: an enter of room A gets gen 5 and
     * the user exits (gen 6). When A's session arrives, isCurrentEnter(5, "A") is false and
     * nothing is applied.
     */
    private val generation = AtomicInteger(0)
    /**
     * Pool application and lookup started by the pool enter paths. Starting a new one cancels the
     * old one.
     */
    private var applyJob: Job? = null
    /**
     * Debounced enter launched by onPagerSettled when the settled room has no stream yet.
     */
    private var settleJob: Job? = null
    /**
     * Session fetch and apply for the latest enter. Cancelled by the next enter, by exits and by
     * dispose.
     */
    private var enterJob: Job? = null
    /**
     * Result of the last RTC upgrade. It is also passed to applyRoom as the streaming flag and
     * appears in snapshots. Only the enter coroutine writes it.
     */
    private var rtcUpgradedInPlace = false

    /**
     * Listeners run on whichever thread the calling coroutine uses. onStateChanged gets a fresh
     * snapshot after a room is applied and after an exit.
     */
    var onStateChanged: ((LiveContainerSnapshot) -> Unit)? = null
    /**
     * Each applyRoom fires exactly one of onRoomEntered or onSwitchEntered, chosen by
     * switchFromPager.
     */
    var onRoomEntered: ((LiveFeedRoom, LiveEnterSession) -> Unit)? = null
    var onSwitchEntered: ((LiveFeedRoom, LiveEnterSession) -> Unit)? = null
    /**
     * Receives a rejected enter's message, server code and switch flag, in place of an error
     * report.
     */
    var onRoomEvent: ((LiveFeedRoom, String, Int, Boolean) -> Unit)? = null
    var onExitToFeed: (() -> Unit)? = null
    var onReportError: ((String) -> Unit)? = null
    /**
     * Given true when applyRoom must start a new stream. Given false when the stream is reused, or
     * when the pager settles on the room already entered.
     */
    var onSeamlessChanged: ((Boolean) -> Unit)? = null
    var onRequestClose: (() -> Unit)? = null

    /**
     * The enter is stale once the generation has moved. While the pager has no current room, a
     * matching generation is enough. Otherwise the pager must still show roomId. Example: gen 7 is
     * still current but the user swiped from A to B, so isCurrentEnter(7, "A") returns false.
     */
    private fun isCurrentEnter(gen: Int, roomId: String): Boolean {
        if (gen != generation.get()) return false
        val pagerRoomId = feedController.currentRoom?.roomId ?: return true
        return pagerRoomId == roomId
    }

    /**
     * force skips only the already-in-room check; the config check always applies. Pool entry
     * paths pass mode == ROOM as force, so re-entering the same room is allowed while in ROOM
     * mode.
     */
    private fun canStartEnter(roomId: String, force: Boolean): Boolean {
        if (!SdkRuntime.requireConfig().seamlessEnter) {
            // The error callback is launched rather than called, so the caller gets false at once
            // and the report follows asynchronously.
            SdkRuntime.scope.launch {
                onReportError?.invoke("seamlessEnter disabled")
            }
            return false
        }
        if (!force && isInRoom(roomId)) {
            Logger.info(TAG, "enterRoom ignored — already in room=$roomId")
            NativeDiagnostics.recordEnterDrop(roomId, "already_in_room")
            return false
        }
        return true
    }

    /**
     * Replaces the pager's pool on the main thread without entering any room. The true argument
     * sits where enterRoomByIdPoolSuspend passes preview = false by name.
     */
    fun applyFeedPool(
        roomId: String,
        feedContext: FeedContext,
        rooms: List<LiveFeedRoom>,
        page: Int,
        hasMore: Boolean,
    ) {
        SdkRuntime.scope.launch(Dispatchers.Main) {
            feedController.applyRoomPool(rooms, roomId, feedContext, true, page, hasMore)
        }
    }

    /**
     * An unresolved access state only logs a warning, so audio, video and access flags keep their
     * previous values.
     */
    private suspend fun applyLiveAccessMediaGate(roomId: String, access: LiveAccessState, resolved: Boolean) {
        if (!resolved) {
            Logger.warn(TAG, "ROOM access media gate unresolved room=$roomId")
            return
        }
        withContext(Dispatchers.Main) {
            // Media is blocked exactly when access is not allowed; the gate returns early without
            // changing the blocked state when resolved is false.
            applyMediaGate(access, roomId)
        }
        Logger.info(TAG, "ROOM access media gate room=$roomId blocked=${!access.allowed} action=${access.nextAction}")
    }

    /**
     * Enters using a fetched session but reuses or starts the stream based on readiness measured
     * before RTC is released. The stale checks are labelled by stage, so diagnostics show where an
     * enter was dropped.
     */
    private suspend fun enterRoomSessionOnly(
        room: LiveFeedRoom,
        gen: Int,
        switchFromPager: Boolean,
        ticket: SdkRuntime.ImRoomIntentTicket?,
    ) {
        Logger.info(TAG, "enterRoom sessionOnly room=${room.roomId} switch=$switchFromPager gen=$gen")
        // Read before releaseResources stops the RTC session, so it reflects the stream as it was
        // before the release.
        val streamingAtEnter = playerController.isPrimaryReady(room)
        releaseResources()
        if (!isCurrentEnter(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "session_only_before_fetch")
            return
        }
        // A token fetch failure is swallowed so the enter request still runs; a rejected enter is
        // routed as a room event, as enterRoomInternal does, and a null session is reported.
        val entered = try {
            withContext(Dispatchers.IO) {
                runCatching { SdkRuntime.requireAuth().ensureValidAccessToken() }
                fetchEnterSession(room) ?: throw IllegalStateException("enter room failed")
            }
        } catch (e: LiveStateException) {
            routeRejectedEnter(gen, room, e, switchFromPager)
            return
        } catch (e: IllegalStateException) {
            reportEmptyEnter(gen, room, e)
            return
        }
        if (!isCurrentEnter(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "session_only_after_fetch")
            return
        }
        // True when the primary player was ready earlier or the feed reports a settled stream.
        // runWithImJoin returns null for a stale enter, which ends the enter here.
        val streamingNow = runWithImJoin(entered, gen, room.roomId, ticket) {
            withContext(Dispatchers.Main) {
                streamingAtEnter || feedController.isStreamSettled(room)
            }
        } ?: return
        if (!isCurrentEnter(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "session_only_before_apply")
            return
        }
        // The access gate runs before the focus and apply steps, so blocked media is in place
        // before the room is shown.
        applyLiveAccessMediaGate(room.roomId, entered.liveAccess, entered.liveAccessResolved)
        withContext(Dispatchers.Main) {
            if (feedController.currentRoom?.roomId != room.roomId) {
                feedController.focusRoom(room.roomId)
            }
        }
        if (!isCurrentEnter(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "session_only_resync")
            return
        }
        // The stream is reused when the room counted as streaming once the session was fetched;
        // the player itself was released above, so it is not asked again.
        applyRoom(room, entered, switchFromPager, true, streamingNow)
        feedController.recordEvent(
            "coord_session_only_ok",
            room.roomId,
            entered.roomId,
            "switch=$switchFromPager streamingAtEnter=$streamingAtEnter",
        )
        NativeDiagnostics.recordEnter(entered.roomId, switchFromPager, true)
        Logger.info(TAG, "ROOM sessionOnly ready room=${entered.roomId} switch=$switchFromPager gen=$gen")
    }

    /**
     * Applies the supplied pool first, then enters the matching room. The session-only route gets
     * no ticket, and the full route treats the stream as ready.
     */
    private fun enterRoomFromSuppliedPool(
        roomId: String,
        feedContext: FeedContext?,
        rooms: List<LiveFeedRoom>?,
        page: Int,
        hasMore: Boolean,
        sessionOnly: Boolean,
        source: Int,
    ) {
        // While in ROOM mode this counts as forced, so the same room can be entered again.
        if (!canStartEnter(roomId, mode == CoordinatorMode.ROOM)) return
        val ticket = if (sessionOnly) null else SdkRuntime.createRoomTicket(roomId)
        applyJob?.cancel()
        // The generation is captured, not incremented. An exit during the pool apply changes it,
        // and the check below drops the enter.
        val gen = generation.get()
        applyJob = SdkRuntime.scope.launch {
            if (feedContext != null && rooms != null) {
                feedController.applyRoomPool(rooms, roomId, feedContext, true, page, hasMore)
            }
            if (generation.get() != gen) return@launch
            // The supplied list is searched first, then the pager's current room is used. When
            // both are absent there is nothing to enter.
            val room = rooms?.firstOrNull { it.roomId == roomId } ?: feedController.currentRoom ?: return@launch
            if (sessionOnly) {
                // enterRoomSessionOnly does not bump the generation itself, so a fresh value is
                // taken here.
                enterRoomSessionOnly(room, generation.incrementAndGet(), false, ticket)
            } else {
                enterRoomInternal(room, false, true, ticket)
            }
        }
    }

    /**
     * Writes both a drop record and a detailed stale event. Absent session, user or pager ids are
     * written as empty strings.
     */
    private fun logStaleEnter(gen: Int, roomId: String, stage: String) {
        Logger.info(TAG, "drop stale enter gen=$gen room=$roomId stage=$stage pager=${feedController.currentRoom?.roomId}")
        NativeDiagnostics.recordEnterDrop(roomId, stage)
        val index = feedController.currentIndex
        val sessionRoomId = roomSession?.roomId ?: ""
        val userId = SdkRuntime.account.userId ?: ""
        val feedDescription = NativeDiagnostics.describeFeed(feedController.feedContext, feedController.currentIndex)
        val pagerRoomId = feedController.currentRoom?.roomId ?: ""
        NativeDiagnostics.logEvent(
            "coord_enter_stale",
            index,
            roomId,
            sessionRoomId = sessionRoomId,
            userId = userId,
            gen = gen,
            feed = feedDescription,
            detail = "stage=$stage pager=$pagerRoomId",
        )
    }

    private fun notifyStateChanged() {
        onStateChanged?.invoke(snapshotState())
    }

    /**
     * Launched, so the current room is read asynchronously. enterRoom repeats the already-in-room
     * check through canStartEnter.
     */
    fun enterCurrentFeedRoom() {
        SdkRuntime.scope.launch {
            val room = feedController.currentRoom
            if (room == null) {
                onReportError?.invoke("no current feed room")
                return@launch
            }
            if (isInRoom(room.roomId)) {
                Logger.info(TAG, "enterCurrentFeedRoom ignored — already in ${room.roomId}")
                return@launch
            }
            enterRoom(room, switchFromPager = false)
        }
    }

    /**
     * switchFromPager also serves as force in canStartEnter, so pager switches skip the
     * already-in-room check. Each call creates a new IM ticket.
     */
    fun enterRoom(
        room: LiveFeedRoom,
        switchFromPager: Boolean = false,
        streamReady: Boolean = true,
    ) {
        if (!canStartEnter(room.roomId, switchFromPager)) return
        enterRoomInternal(room, switchFromPager, streamReady, SdkRuntime.createRoomTicket(room.roomId))
    }

    private fun enterRoomInternal(
        room: LiveFeedRoom,
        switchFromPager: Boolean,
        streamReady: Boolean,
        ticket: SdkRuntime.ImRoomIntentTicket?,
    ) {
        pendingImTicket = ticket
        // The generation is bumped before the old job is cancelled, so a cancelled job that
        // resumes past a suspension fails isCurrentEnter.
        val gen = generation.incrementAndGet()
        enterJob?.cancel()
        imRoomId = null
        enterJob = SdkRuntime.scope.launch {
            // Captured when the coroutine starts. After a successful apply it is pruned if it
            // differs from the new room.
            val previous = pagerRoom
            try {
                // Throws LiveStateException for a nonzero server code and IllegalStateException
                // when the data object is missing. The catches below handle both.
                val session = withContext(Dispatchers.IO) { requireEnterSession(room) }
                if (!isCurrentEnter(gen, room.roomId)) return@launch
                // The IM join runs beside the RTC upgrade; an enter gone stale meanwhile stops here.
                rtcUpgradedInPlace = runRtcAndImParallel(session, gen, room.roomId, ticket ?: SdkRuntime.createRoomTicket(room.roomId)) {
                    // Audio counts as blocked for the upgrade decision when live access is not
                    // finally allowed.
                    upgradeRoomSession(room, !session.liveAccess.finalAllowed, session)
                } ?: return@launch
                // The gate precedes applyRoom, so listeners see the room only after its media
                // state is set.
                applyLiveAccessMediaGate(room.roomId, session.liveAccess, session.liveAccessResolved)
                applyRoom(room, session, switchFromPager, rtcUpgradedInPlace, streamReady)
                syncRoomPlayback(room)
                // pruneRoom removes the previous room only if the player is not in it, it is not
                // previewing, and the player allows pruning.
                if (previous != null && previous.roomId != room.roomId) pruneRoom(previous)
            } catch (e: LiveStateException) {
                routeRejectedEnter(gen, room, e, switchFromPager)
            } catch (e: IllegalStateException) {
                reportEmptyEnter(gen, room, e)
            }
        }
    }

    /**
     * LiveStateException from fetchEnterSession (any nonzero code) is routed as a room event
     * instead of an error report, while the enter is still current.
     */
    private suspend fun routeRejectedEnter(gen: Int, room: LiveFeedRoom, e: LiveStateException, switchFromPager: Boolean) {
        if (!isCurrentEnter(gen, room.roomId)) return
        // Playback is stopped and the pager unlocked before the listener hears of the rejection.
        stopRejectedRoom(room, e.code)
        trackKickNextRoom(room, e.code)
        onRoomEvent?.invoke(room, e.message.orEmpty(), e.code, switchFromPager)
    }

    /** An enter answered with no data object is reported as an error; cancellation passes on. */
    private fun reportEmptyEnter(gen: Int, room: LiveFeedRoom, e: IllegalStateException) {
        // Coroutine cancellation arrives as a CancellationException, which is an
        // IllegalStateException. Rethrowing it keeps a cancelled enter from being reported as an
        // error.
        if (e is CancellationException) throw e
        if (isCurrentEnter(gen, room.roomId)) onReportError?.invoke(e.message.orEmpty())
    }

    /**
     * Commits the room: fields first, then pager focus and scroll, then the snapshot, then the
     * enter callback, and finally the stream decision.
     */
    private fun applyRoom(
        room: LiveFeedRoom,
        session: LiveEnterSession,
        switchFromPager: Boolean,
        streaming: Boolean,
        streamAtStart: Boolean,
    ) {
        // The parameter shadows the field of the same name, so this. is needed to store it.
        this.streaming = streaming
        pagerRoom = room
        roomSession = session
        mode = CoordinatorMode.ROOM
        surface = LiveOverlay.LIVE_ROOM
        imRoomId = null
        if (feedController.currentRoom?.roomId != room.roomId) {
            feedController.focusRoom(room.roomId)
        }
        feedController.setScrollEnabled(true)
        // Runs after all fields are set, so listeners already see ROOM mode and the new session.
        notifyStateChanged()
        if (switchFromPager) {
            onSwitchEntered?.invoke(room, session)
        } else {
            onRoomEntered?.invoke(room, session)
        }
        notifyRoomShown(room, streamAtStart)
    }

    /**
     * Example: streamAtStart false sends onSeamlessChanged(true) and startStream. True sends false
     * and reuses the stream the feed already has.
     */
    private fun notifyRoomShown(
        room: LiveFeedRoom,
        streamAtStart: Boolean,
    ) {
        onSeamlessChanged?.invoke(!streamAtStart)
        if (streamAtStart) {
            feedController.reuseStream(room.roomId)
            return
        }
        feedController.startStream(room.roomId)
    }

    /**
     * Ignored in FEED mode unless forced. Invalidation happens on the caller's thread right away,
     * and state is reset later on the main thread.
     */
    fun exitRoom(
        keepSettle: Boolean,
        restoreRecommend: Boolean,
        force: Boolean,
    ) {
        if (mode == CoordinatorMode.FEED && !force) {
            Logger.info(TAG, "exitToFeed ignored — already FEED")
            return
        }
        // Uses the applied room, then the pager's current room, then an empty string.
        val leavingRoomId = pagerRoom?.roomId ?: feedController.currentRoom?.roomId.orEmpty()
        SdkRuntime.publishImState(leavingRoomId)
        pendingImTicket = null
        // The bump comes before the cancels, so any enter step that still resumes fails
        // isCurrentEnter and applies nothing.
        generation.incrementAndGet()
        applyJob?.cancel()
        applyJob = null
        enterJob?.cancel()
        settleJob?.cancel()
        // Until this block runs, mode still reads ROOM, so isInRoom and snapshots briefly show the
        // old room.
        SdkRuntime.scope.launch(Dispatchers.Main) {
            releaseResources()
            mode = CoordinatorMode.FEED
            feedController.showPager()
            surface = LiveOverlay.FEED_PREVIEW
            roomSession = null
            pagerRoom = null
            imRoomId = null
            // The recommend feed is reloaded only when asked, before listeners are notified.
            if (restoreRecommend) {
                feedController.reloadRecommend()
            }
            notifyStateChanged()
            onExitToFeed?.invoke()
        }
    }

    /**
     * Goes through exitRoom without force, so it is a no-op while already in FEED.
     */
    fun exitToFeed(
        keepSettleTimer: Boolean = true,
        restoreRecommendFeed: Boolean = false,
    ) {
        exitRoom(keepSettleTimer, restoreRecommendFeed, force = false)
    }

    /**
     * Forced, so the reset and the callbacks run even in FEED mode.
     */
    fun forceExitToFeed() {
        exitRoom(keepSettle = true, restoreRecommend = false, force = true)
    }

    /**
     * Same invalidation as exitRoom, but everything runs on the caller's thread and no listener is
     * notified.
     */
    fun resetToFeed() {
        val leavingRoomId = pagerRoom?.roomId ?: feedController.currentRoom?.roomId.orEmpty()
        SdkRuntime.publishImState(leavingRoomId)
        pendingImTicket = null
        generation.incrementAndGet()
        applyJob?.cancel()
        applyJob = null
        enterJob?.cancel()
        enterJob = null
        settleJob?.cancel()
        settleJob = null
        releaseResources()
        mode = CoordinatorMode.FEED
        feedController.showPager()
        surface = LiveOverlay.FEED_PREVIEW
        roomSession = null
        imRoomId = null
    }

    /**
     * Acts only in ROOM mode. It logs the settle, then enters when the pager shows another room,
     * the surface is ERROR, or IM needs restoring. Otherwise it keeps the current stream.
     */
    fun onPagerSettled(room: LiveFeedRoom) {
        if (mode != CoordinatorMode.ROOM) return
        val index = feedController.currentIndex
        val sessionRoomId = roomSession?.roomId ?: ""
        val userId = SdkRuntime.account.userId ?: ""
        val feedDescription = NativeDiagnostics.describeFeed(feedController.feedContext, index)
        NativeDiagnostics.logEvent(
            "coord_pager_settled",
            index,
            room.roomId,
            sessionRoomId = sessionRoomId,
            userId = userId,
            feed = feedDescription,
            detail = "last=${pagerRoom?.roomId ?: ""} streamSettled=${feedController.isStreamSettled(room)}" +
                " primaryReady=${playerController.isPrimaryReady(room)}",
        )
        feedController.recordEvent(
            "coord_pager_settled",
            room.roomId,
            roomSession?.roomId ?: "",
            "streamSettled=${feedController.isStreamSettled(room)}" +
                " primaryReadyOnTarget=${playerController.isPrimaryReady(room)} last=${pagerRoom?.roomId ?: ""}",
        )
        // Enter also runs when the target matches the last room but restoring IM is needed, as
        // decided by RoomMatchKt.needsImRestore from the error state and the pending IM room.
        val restoreIm = RoomMatchKt.needsImRestore(
            pagerRoom?.roomId,
            room.roomId,
            surface == LiveOverlay.ERROR,
            pendingImTicket?.businessRoomId,
        )
        // Example: pagerRoom is A and the pager settles on B, so B is entered. Settling back on A
        // with LIVE_ROOM and no IM restore falls through to the seamless-off call below.
        if (pagerRoom?.roomId != room.roomId || surface == LiveOverlay.ERROR || restoreIm) {
            if (restoreIm) {
                Logger.info(TAG, "same-room settle restoring IM room=${room.roomId}")
            }
            // Only the latest settle may produce a debounced enter.
            settleJob?.cancel()
            // Entered at once only if the feed or the player already has a stream for the room.
            // Otherwise the enter is debounced and made with streamReady false.
            if (!feedController.isStreamSettled(room) && !playerController.isPrimaryReady(room)) {
                NativeDiagnostics.trace(
                    "pager_settled_no_stream",
                    room.roomId,
                    detail = "hasCred=${room.canJoinRtc()} last=${pagerRoom?.roomId ?: ""}",
                )
                // Wait briefly so a pager that is still moving does not trigger an enter.
                settleJob = SdkRuntime.scope.launch {
                    delay(PRELOAD_ENTER_DEBOUNCE_MS)
                    // The pager moved during the wait, so this enter is abandoned.
                    if (feedController.currentRoom?.roomId != room.roomId) {
                        NativeDiagnostics.recordEnterDrop(room.roomId, "pager_moved")
                        Logger.info(TAG, "drop debounced settle room=${room.roomId} pager moved")
                        return@launch
                    }
                    NativeDiagnostics.trace(
                        "debounced_enter",
                        room.roomId,
                        detail = "hasCred=${room.canJoinRtc()} debounceMs=150",
                    )
                    // Passed as a pager switch, which also forces past the already-in-room check.
                    enterRoom(room, true, false)
                }
                return
            }
            enterRoom(room, true, true)
            return
        }
        // Same room, nothing to enter: the stream keeps playing without a seamless handoff.
        onSeamlessChanged?.invoke(false)
    }

    fun setRoomMuted(
        roomId: String,
        muted: Boolean,
    ) {
        // A blank id falls back to the snapshot room, which is the session room, then the applied
        // room, then the pager's current room.
        val streamId = roomId.ifBlank { snapshotState().roomId }
        feedController.setMuted(streamId, muted)
    }

    fun setAccessMode(
        accessMode: String,
        floating: Boolean,
    ) {
        feedController.setAccessMode(accessMode, floating)
    }

    fun restoreRecommendFeed() {
        // Dispatched to the main thread for the feed controller.
        SdkRuntime.scope.launch(Dispatchers.Main) {
            feedController.reloadRecommend()
        }
    }

    /**
     * Enters only if the pager's current room already matches roomId. force is passed as
     * switchFromPager.
     */
    fun openRoom(
        roomId: String,
        requestId: String,
        force: Boolean,
    ) {
        SdkRuntime.scope.launch(Dispatchers.Main) {
            val room = feedController.currentRoom
            if (room == null || room.roomId != roomId) return@launch
            enterRoom(room, force)
        }
    }

    private fun releaseResources() {
        // Any exception from getting RTC or stopping its session is swallowed.
        runCatching { SdkRuntime.requireRtc().stopSession() }
    }

    fun isInRoom(roomId: String): Boolean {
        // All four conditions must hold. During an enter before applyRoom, or right after an exit
        // begins, this can differ from mode alone.
        return mode == CoordinatorMode.ROOM && pagerRoom?.roomId == roomId && roomSession != null && surface == LiveOverlay.LIVE_ROOM
    }

    /**
     * roomId falls back from the session to the applied room to the pager's current room.
     * Capabilities are ALL only in ROOM mode without an error surface.
     */
    fun snapshotState(): LiveContainerSnapshot {
        return LiveContainerSnapshot(
            mode,
            surface,
            roomSession?.roomId ?: pagerRoom?.roomId ?: feedController.currentRoom?.roomId.orEmpty(),
            streaming,
            if (mode == CoordinatorMode.ROOM && surface != LiveOverlay.ERROR) {
                LiveRoomCapabilities.ALL
            } else {
                LiveRoomCapabilities.NONE
            },
            roomSession,
            rtcUpgradedInPlace,
            null,
            generation.get(),
            feedController.feedContext.navContext(),
        )
    }

    /**
     * The last argument lets the IM join check whether this enter is still current. A blank
     * imChannel falls back to the session room id.
     */
    private suspend fun joinIm(
        roomSession: LiveEnterSession,
        gen: Int,
        roomId: String,
        ticket: SdkRuntime.ImRoomIntentTicket?,
    ) {
        val joined = SdkRuntime.joinImRoom(
            ticket,
            roomSession.imAppKey,
            roomSession.imUserId,
            roomSession.imToken,
            roomSession.tokenExpireAt.toInt(),
            roomSession.imChannel.ifBlank { roomSession.roomId },
        ) { isCurrentEnter(gen, roomId) }
        // A failed join only logs a warning. The enter continues without IM.
        if (!joined) {
            Logger.warn(TAG, "IM join pending — waiting for credentials room=${roomSession.roomId}")
        }
    }

    /** Runs [block] while the IM join proceeds; null when the enter went stale meanwhile. */
    private suspend fun runWithImJoin(
        session: LiveEnterSession,
        gen: Int,
        roomId: String,
        ticket: SdkRuntime.ImRoomIntentTicket?,
        block: suspend () -> Boolean,
    ): Boolean? = coroutineScope {
        // Launched as a child of coroutineScope, so the scope waits for the join before returning,
        // and a join exception cancels the block.
        launch { joinIm(session, gen, roomId, ticket) }
        val result = block()
        if (isCurrentEnter(gen, roomId)) result else null
    }

    /**
     * Blocking POST, so callers run it on IO. Each field falls back to the feed room's value, or
     * to empty or zero.
     */
    private fun fetchEnterSession(room: LiveFeedRoom): LiveEnterSession? {
        val response = SdkRuntime.requireAuth().request(
            "POST",
            "/room/api/v1/rooms/${room.roomId}/enter",
            body = JSONObject(),
        )
        // A missing code reads as -1 and is treated as a rejection.
        val code = response.optInt("code", -1)
        if (code != 0) {
            val message = response.optString("message").ifBlank { "enter failed code=$code" }
            // Code 6002 is also reported as a failure diagnostic before the throw.
            if (code == 6002) {
                NativeDiagnostics.reportFailure("enter_api_reject", room.roomId, code, "msg=$message")
            }
            throw LiveStateException(code, message)
        }
        val data = response.optJSONObject("data") ?: return null
        // Example: room_id absent or 0 keeps room.roomId, while room_id 812 becomes "812".
        val roomId = data.optLong("room_id", 0L).takeIf { it > 0L }?.toString() ?: room.roomId
        val rtcChannel = data.optString("rtc_channel").ifBlank { room.rtcChannel }
        val rtcToken = data.optString("rtc_token").ifBlank { room.rtcToken }
        val rtcTokenUid = data.optInt("rtc_token_uid", room.rtcUid)
        // rtc_host_uid is tried first, then host_rtc_uid. A zero or unparseable value falls
        // through, ending at 0.
        val hostRtcUid = readUid(data, "rtc_host_uid").takeIf { it > 0 }
            ?: readUid(data, "host_rtc_uid").takeIf { it > 0 }
            ?: 0
        // Falls back from im_group_id to im_channel, then to the resolved room id.
        val imGroupId = data.optString("im_group_id").ifBlank {
            data.optString("im_channel").ifBlank { roomId }
        }
        val im = data.optJSONObject("im")
        val sessionId = data.optLong("session_id", 0L)
        // Searched in order: im_app_key, appkey and app_key at top level, then appkey and app_key
        // inside im. The first non-blank value wins.
        val imAppKey = data.optString("im_app_key").ifBlank {
            data.optString("appkey").ifBlank {
                data.optString("app_key").ifBlank {
                    (im?.optString("appkey") ?: "").ifBlank { im?.optString("app_key") ?: "" }
                }
            }
        }
        // The user id may arrive under several keys, as a number or a string; a literal "null" counts as missing.
        var imUserId = data.opt("im_user_id")?.toString()?.takeUnless { it == "null" } ?: ""
        if (imUserId.isBlank()) {
            imUserId = data.opt("userId")?.toString()?.takeUnless { it == "null" } ?: ""
        }
        if (imUserId.isBlank()) {
            imUserId = data.opt("user_id")?.toString()?.takeUnless { it == "null" } ?: ""
        }
        if (imUserId.isBlank()) {
            imUserId = im?.opt("userId")?.toString()?.takeUnless { it == "null" } ?: ""
        }
        if (imUserId.isBlank()) {
            imUserId = im?.opt("user_id")?.toString()?.takeUnless { it == "null" } ?: ""
        }
        // The top-level im_token wins over im.token.
        val imToken = data.optString("im_token").ifBlank { im?.optString("token") ?: "" }
        val tokenExpireAt = data.optLong("token_expire_at", 0L)
        val onlineCount = data.optInt("online_count", 0)
        val playbackSessionId = data.optLong("playback_session_id", 0L)
        val liveAccess = LiveAccessState.Companion.parse(data.optJSONObject("live_access"))
        // Records whether live_access was present and non-null, independent of what parse returns
        // for a missing object.
        val hasLiveAccess = data.has("live_access") && !data.isNull("live_access")
        return LiveEnterSession(
            roomId,
            sessionId,
            rtcChannel,
            rtcToken,
            rtcTokenUid,
            hostRtcUid,
            imGroupId,
            imAppKey,
            imUserId,
            imToken,
            tokenExpireAt,
            onlineCount,
            playbackSessionId,
            liveAccess,
            hasLiveAccess,
        )
    }

    /** Enters [startRoomId] as live_seamlessEnter asks: from the current pool, the supplied pool or bare. */
    fun enterRoomFromPool(
        startRoomId: String,
        context: FeedContext?,
        rooms: List<LiveFeedRoom>?,
        page: Int,
        hasMore: Boolean,
        preferCurrentPool: Boolean,
        maxLookupPages: Int,
    ) {
        // Forced while in ROOM mode, as in the supplied-pool path.
        if (!canStartEnter(startRoomId, mode == CoordinatorMode.ROOM)) return
        applyJob?.cancel()
        // Captured, not incremented. An exit during the lookup makes enterRoomByIdSuspend return
        // before entering.
        val gen = generation.get()
        applyJob = SdkRuntime.scope.launch {
            enterRoomByIdSuspend(startRoomId, null, rooms, maxLookupPages, context, gen, preferCurrentPool, page, hasMore)
        }
    }

    /** live_switchRoom: moves the feed by [delta] rooms. */
    fun switchRoom(delta: Int) {
        // selectNeighbor runs on the main thread. Any enter follows from the pager settling.
        SdkRuntime.scope.launch(Dispatchers.Main) { feedController.selectNeighbor(delta) }
    }

    fun exitRoom(force: Boolean) {
        // Keeps the settle job flag set and does not reload the recommend feed.
        exitRoom(keepSettle = true, restoreRecommend = false, force = force)
    }

    /**
     * Invalidates and cancels pending work only. Mode, session and listeners are left as they are.
     */
    fun dispose() {
        generation.incrementAndGet()
        applyJob?.cancel()
        enterJob?.cancel()
        settleJob?.cancel()
    }

    private fun feed() = feedController

    /**
     * Delegates to RoomOverlayKt with the same arguments in the same order.
     */
    private fun shouldUpgradeInPlace(
        targetAudioBlocked: Boolean,
        targetRoomId: String,
        currentChannelId: String?,
        isAudioActive: Boolean,
        pending: Boolean,
        playing: Boolean,
    ) = RoomOverlayKt.shouldUpgradeInPlace(targetAudioBlocked, targetRoomId, currentChannelId, isAudioActive, pending, playing)

    private fun player() = playerController

    /**
     * The IM join is launched in the SDK scope, so this scope neither waits for it nor cancels it.
     * Only the upgrade result is awaited, then the enter's currency is checked.
     */
    private suspend fun runRtcAndImParallel(
        session: LiveEnterSession,
        gen: Int,
        roomId: String,
        ticket: ImRoomIntentTicket,
        upgrade: suspend () -> Boolean
    ): Boolean? {
        NativeDiagnostics.markStart(session.roomId)
        return coroutineScope {
            // The IM join runs in the SDK scope; only the upgrade is awaited here
            SdkRuntime.sdkScope.launch(Dispatchers.IO) {
                // Caught here because the job runs outside the try blocks of enterRoomInternal.
                // Failures are only logged.
                try {
                    joinIm(session, gen, roomId, ticket)
                } catch (error: Throwable) {
                    Logger.error(TAG, "joinIm failed room=${session.roomId}", error)
                }
            }
            // async followed at once by await runs the upgrade on Default and suspends until it
            // returns.
            val upgraded = async(Dispatchers.Default) {
                upgrade()
            }.await()
            NativeDiagnostics.markUpgraded(session.roomId, upgraded)
            if (!isCurrentEnter(gen, roomId)) {
                logStaleEnter(gen, roomId, "after_upgrade")
                return@coroutineScope null
            }
            upgraded
        }
    }

    fun ackEnterRequest(roomId: String, requestId: String, loading: Boolean) {
        // Loading acknowledgements pass only for the room currently shown in ROOM mode.
        // Non-loading ones are always forwarded. Example: loading true while in FEED is dropped.
        if (loading && (mode != CoordinatorMode.ROOM || snapshotState().roomId != roomId)) {
            return
        }
        feedController.notifyRoomAccess(roomId, requestId, loading)
    }

    /**
     * Lookup order: the current pool if requested, then the supplied pool applied to the pager,
     * then the pager by id, then a bare room holding only the id.
     */
    private suspend fun enterRoomByIdSuspend(
        rid: String,
        ticket: SdkRuntime.ImRoomIntentTicket?,
        pool: List<LiveFeedRoom>?,
        lookupPages: Int,
        ctx: FeedContext?,
        gen: Int,
        searchCurrentPool: Boolean,
        page: Int,
        hasMore: Boolean,
    ) {
        // An empty list is treated the same as no pool.
        val p = pool?.takeIf { it.isNotEmpty() }
        var found = if (searchCurrentPool) feed().lookupRoom(rid, lookupPages, ctx) else null
        val usedCurrentPool = found != null
        // The supplied pool is applied only with a context and when the current pool had no hit.
        if (found == null && ctx != null && p != null) {
            withContext(Dispatchers.Main) {
                enterRoomByIdPoolSuspend(p, rid, ctx, page, hasMore)
            }
            found = feed().findRoomById(rid)
        }
        val target = found ?: feed().findRoomById(rid) ?: LiveFeedRoom(roomId = rid)

        // The generation was captured by the caller. An exit or other enter during the lookups
        // drops this one.
        if (gen != generation.get()) return

        val active = ticket ?: SdkRuntime.createRoomTicket(rid)
        // Counts as a pager switch when a room is already entered.
        val switchFromPager = mode == CoordinatorMode.ROOM
        feed().logEvent(
            "pool_enter_by_id",
            rid,
            message = "ctx=${ctx?.key.orEmpty()} pool=${pool?.size ?: 0} usedCurrentPool=$usedCurrentPool " +
                "lookupPages=$lookupPages mode=$mode isSwitch=$switchFromPager settled=${feed().isRoomPlayingPreview(target)}",
        )
        Logger.info(
            TAG,
            "enterRoomById roomId=$rid mode=$mode pool=${pool?.size} usedCurrentPool=$usedCurrentPool " +
                "settled=${feed().isRoomPlayingPreview(target)}",
        )
        // True only when RTC is on a channel equal to the room id and audio is active.
        val channelReady = SdkRuntime.requireRtc().currentChannel() == rid && SdkRuntime.requireRtc().isAudioActive()
        val playerActive = player().isActiveRoom(target.roomId)
        // Any of the three signals marks the stream ready, so applyRoom reuses it instead of
        // starting a new one.
        applyRoomFrom(target, switchFromPager, channelReady || playerActive || feed().isRoomPlaying(target), active)
    }

    /** Brings the target into the pager's centre, where an enter stays current, then enters it. */
    private suspend fun applyRoomFrom(
        target: LiveFeedRoom,
        switchFromPager: Boolean,
        streamReady: Boolean,
        ticket: SdkRuntime.ImRoomIntentTicket,
    ) {
        withContext(Dispatchers.Main) {
            if (feed().currentRoom?.roomId != target.roomId) feed().focusRoom(target.roomId)
        }
        // enterRoomInternal bumps the generation itself, so the generation the caller captured is
        // not carried into the enter.
        enterRoomInternal(target, switchFromPager, streamReady, ticket)
    }

    /**
     * Called inside withContext(Main). It shows the pager before applying the pool without
     * preview.
     */
    private suspend fun enterRoomByIdPoolSuspend(
        p: List<LiveFeedRoom>,
        rid: String,
        ctx: FeedContext,
        page: Int,
        hasMore: Boolean,
    ) {
        feed().showPager()
        feed().applyRoomPool(p, rid, ctx, preview = false, page, hasMore)
    }

    /**
     * A token refresh failure is caught and ignored, so the enter request still goes out. A null
     * session becomes "enter room failed", which reportEmptyEnter forwards.
     */
    private suspend fun requireEnterSession(
        target: LiveFeedRoom,
    ): LiveEnterSession {
        try {
            SdkRuntime.requireAuth().ensureValidAccessToken()
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
        val session = fetchEnterSession(target)
        return session ?: throw IllegalStateException("enter room failed")
    }

    private suspend fun upgradeRoomSession(
        target: LiveFeedRoom,
        requestBlocked: Boolean,
        session: LiveEnterSession,
    ): Boolean {
        // A pending player session for the target is dropped when RTC is on another channel,
        // before the upgrade is decided.
        if (SdkRuntime.requireRtc().currentChannel() != target.roomId &&
            player().isSessionPending(target)
        ) {
            player().removeRoom(target)
        }
        // RTC and pending state are read again after the removal above, so the in-place decision sees
        // the updated values.
        return player().upgradeSession(
            currentSession = session,
            force = shouldUpgradeInPlace(
                targetAudioBlocked = requestBlocked,
                targetRoomId = target.roomId,
                currentChannelId = SdkRuntime.requireRtc().currentChannel(),
                isAudioActive = SdkRuntime.requireRtc().isAudioActive(),
                pending = player().isSessionPending(target),
                playing = feed().isRoomPlaying(target),
            ),
        )
    }

    /**
     * Blocking follows finalAllowed. The access mode is updated first, then RTC audio and video,
     * then the feed's per-room access flag.
     */
    private suspend fun applyMediaGate(
        state: LiveAccessState,
        roomId: String,
    ) {
        val blocked = !state.finalAllowed
        feed().updateAccessMode(state.accessMode, state.entitled)
        SdkRuntime.requireRtc().applyRtcAudio(blocked, roomId)
        SdkRuntime.requireRtc().applyRtcVideo(blocked, roomId)
        feed().updateRoomLiveAccess(roomId, state.finalAllowed)
    }

    private suspend fun syncRoomPlayback(
        room: LiveFeedRoom,
    ) {
        feed().syncRoomPlayback(room)
    }

    private suspend fun pruneRoom(
        room: LiveFeedRoom,
    ) {
        // All three conditions must hold before the player removes the room.
        if (!player().isInRoom(room) &&
            !feed().isRoomPlayingPreview(room) &&
            player().canPrune(room)
        ) {
            player().removeRoom(room)
        }
    }

    /**
     * Stops and releases the player for a rejected enter. Code 6002 also marks the room closed.
     * The pager is then returned to the rejected room and unlocked.
     */
    private suspend fun stopRejectedRoom(room: LiveFeedRoom, reason: Int) {
        RoomEventTracker.track("rtc_stop", room.roomId, reason)
        player().stopPlayback()
        player().release()
        if (reason == 6002) {
            feed().markRoomClosed(room.roomId)
        }

        val current = feed().currentRoomFrom()
        if (current?.roomId != room.roomId) {
            feed().focusRoom(room.roomId)
        }
        feed().setScrollEnabled(true)
    }

    /**
     * Only records whether a room follows at offset 1. No navigation happens here.
     */
    private suspend fun trackKickNextRoom(room: LiveFeedRoom, reason: Int) {
        val next = feed().findRoomAtOffset(1)
        if (next != null) {
            RoomEventTracker.track("kick_skip_next", room.roomId, reason, "next=${next.roomId}")
        } else {
            RoomEventTracker.track("kick_stay_last", room.roomId, reason, "next=")
        }
    }

    companion object {
        private const val TAG = "LiveRoomCoord"
        /**
         * Wait in onPagerSettled before entering a room that has no stream yet.
         */
        private const val PRELOAD_ENTER_DEBOUNCE_MS = 150L

        /** Reads a uid given as a number or numeric string; anything outside 0..Int.MAX_VALUE yields 0. */
        private fun readUid(json: JSONObject, key: String): Int {
            if (json.has(key) && !json.isNull(key)) {
                val raw = json.opt(key) ?: return 0
                // Int values are returned as they are, without the range check below.
                if (raw is Int) return raw
                val value = when (raw) {
                    is Long -> raw
                    is Number -> raw.toLong()
                    is String -> raw.toLongOrNull() ?: return 0
                    else -> return 0
                }
                // Example: "42" gives 42, 3000000000L gives 0, and "abc" has already returned 0.
                if (value >= 0L && value < 2147483648L) {
                    return value.toInt()
                }
            }
            return 0
        }
    }
}
