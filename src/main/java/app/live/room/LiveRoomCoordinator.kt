package app.live.room

import app.bridge.SdkRuntime
import app.feed.FeedContext
import app.feed.LiveFeedRoom
import app.feed.NativeDiagnostics
import app.log.Logger
import app.player.PlayerController
import com.zb.live.sdk.feed.LiveFeedController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

class LiveRoomCoordinator internal constructor(
    private val feedController: LiveFeedController,
    private val playerController: PlayerController,
) {
    @Volatile
    var mode: CoordinatorMode = CoordinatorMode.FEED
        private set

    @Volatile
    private var surface: PlayerSurface = PlayerSurface.FEED_PREVIEW

    @Volatile
    private var pagerRoom: LiveFeedRoom? = null

    @Volatile
    private var roomSession: LiveEnterSession? = null

    @Volatile
    private var activeFetch: SdkRuntime.ImRoomIntentTicket? = null

    @Volatile
    private var streaming: Boolean = false

    @Volatile
    private var imRoomId: String? = null

    private val generation = AtomicInteger(0)
    private var applyJob: Job? = null
    private var settleJob: Job? = null
    private var enterJob: Job? = null

    var onStateChanged: ((LiveContainerSnapshot) -> Unit)? = null
    var onRoomEntered: ((LiveFeedRoom, LiveEnterSession) -> Unit)? = null
    var onSwitchEntered: ((LiveFeedRoom, LiveEnterSession) -> Unit)? = null
    var onRoomEvent: ((LiveFeedRoom, String, Int, Boolean) -> Unit)? = null
    var onExitToFeed: (() -> Unit)? = null
    var onReportError: ((String) -> Unit)? = null
    var onSeamlessChanged: ((Boolean) -> Unit)? = null
    var onRequestClose: (() -> Unit)? = null

    /**
     * An enter is current only while its generation is still the latest and the pager either has
     * no room or shows the same room; a null pager room does not make an enter stale.
     */
    private fun isCurrentEnter(gen: Int, roomId: String): Boolean {
        if (gen != generation.get()) return false
        val pagerRoomId = feedController.currentRoom?.roomId ?: return true
        return pagerRoomId == roomId
    }

    private fun canStartEnter(roomId: String, force: Boolean): Boolean {
        val runtime = SdkRuntime
        if (!runtime.config.seamlessEnter) {
            runtime.scope.launch {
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

    fun applyFeedPool(
        roomId: String,
        feedContext: FeedContext,
        rooms: List<LiveFeedRoom>,
        index: Int,
        autoEnter: Boolean,
    ) {
        SdkRuntime.scope.launch(Dispatchers.Main) {
            feedController.applyRoomPool(rooms, roomId, feedContext, true, index, autoEnter)
        }
    }

    private suspend fun applyLiveAccessMediaGate(roomId: String, access: LiveAccessState, apiOk: Boolean) {
        if (!apiOk) {
            Logger.warn(TAG, "ROOM access media gate unresolved room=$roomId")
            return
        }
        withContext(Dispatchers.Main) {
            // Media is blocked exactly when access is not allowed; the gate returns early without
            // changing the blocked state when apiOk is false.
            feedController.setMediaBlocked(roomId, !access.allowed)
        }
        Logger.info(TAG, "ROOM access media gate room=$roomId blocked=${!access.allowed} action=${access.action}")
    }

    private suspend fun enterRoomSessionOnly(
        room: LiveFeedRoom,
        gen: Int,
        switchFromPager: Boolean,
        ticket: SdkRuntime.ImRoomIntentTicket?,
    ) {
        Logger.info(TAG, "enterRoom sessionOnly room=${room.roomId} switch=$switchFromPager gen=$gen")
        val streamingAtEnter = playerController.isPrimaryReady(room)
        // The readiness check above runs first because releasing the media session may change what
        // isPrimaryReady reports.
        releaseResources()
        // Staleness is checked around every suspension point (before the fetch, after it, after
        // the IM join and after focusing), because exits and newer enters bump the generation at
        // any time.
        if (!isCurrentEnter(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "session_only_before_fetch")
            return
        }
        // A token fetch failure is swallowed so the enter request still runs; a null session
        // becomes an exception that cancels this enter.
        val entered = withContext(Dispatchers.IO) {
            runCatching { SdkRuntime.api.fetchToken() }
            fetchEnterSession(room) ?: throw IllegalStateException("enter room failed")
        }
        if (!isCurrentEnter(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "session_only_after_fetch")
            return
        }
        runWithImJoin(entered, gen, room.roomId, ticket) {
            withContext(Dispatchers.Main) {
                // Once the session is fetched, the room counts as streaming if the primary player
                // was ready before resources were released, or if the feed reports the stream
                // settled.
                streamingAtEnter || feedController.isStreamSettled(room)
            }
        } ?: return
        if (!isCurrentEnter(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "session_only_before_apply")
            return
        }
        applyLiveAccessMediaGate(room.roomId, entered.liveAccess, entered.hasLiveAccess)
        withContext(Dispatchers.Main) {
            if (feedController.currentRoom?.roomId != room.roomId) {
                feedController.focusRoom(room.roomId)
            }
        }
        if (!isCurrentEnter(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "session_only_resync")
            return
        }
        // Readiness is read again here instead of reusing streamingAtEnter, so whether the stream
        // is reused or restarted depends on the player state after the IM join.
        applyRoom(room, entered, switchFromPager, true, playerController.isPrimaryReady(room))
        feedController.recordEvent(
            "coord_session_only_ok",
            room.roomId,
            entered.roomId,
            "switch=$switchFromPager streamingAtEnter=$streamingAtEnter",
        )
        NativeDiagnostics.recordEnter(entered.roomId, switchFromPager, true)
        Logger.info(TAG, "ROOM sessionOnly ready room=${entered.roomId} switch=$switchFromPager gen=$gen")
    }

    fun enterRoomFromPool(
        roomId: String,
        feedContext: FeedContext?,
        rooms: List<LiveFeedRoom>?,
        index: Int,
        autoEnter: Boolean,
        sessionOnly: Boolean,
        source: Int,
    ) {
        // When already in ROOM mode the already-in-room check is skipped (force), so entering
        // another room from a room is never blocked by it.
        if (!canStartEnter(roomId, mode == CoordinatorMode.ROOM)) return
        // Session-only enters carry no IM ticket, so joinImRoom receives null for them.
        val ticket = if (sessionOnly) null else SdkRuntime.createImTicket(roomId)
        applyJob?.cancel()
        // The generation is read without incrementing. An exit or another enter during
        // applyRoomPool will bump it, and the check after the pool is applied then abandons this
        // launch.
        val gen = generation.get()
        applyJob = SdkRuntime.scope.launch {
            if (feedContext != null && rooms != null) {
                feedController.applyRoomPool(rooms, roomId, feedContext, true, index, autoEnter)
            }
            if (generation.get() != gen) return@launch
            val room = rooms?.firstOrNull { it.roomId == roomId } ?: feedController.currentRoom ?: return@launch
            if (sessionOnly) {
                // Session-only enters claim a new generation only after the pool is applied;
                // enterRoomInternal claims its own.
                enterRoomSessionOnly(room, generation.incrementAndGet(), false, ticket)
            } else {
                enterRoomInternal(room, false, true, ticket)
            }
        }
    }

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

    fun enterRoom(
        room: LiveFeedRoom,
        switchFromPager: Boolean = false,
        streamReady: Boolean = true,
    ) {
        if (!canStartEnter(room.roomId, switchFromPager)) return
        enterRoomInternal(room, switchFromPager, streamReady, SdkRuntime.createImTicket(room.roomId))
    }

    private fun enterRoomInternal(
        room: LiveFeedRoom,
        switchFromPager: Boolean,
        streamReady: Boolean,
        ticket: SdkRuntime.ImRoomIntentTicket?,
    ) {
        // The ticket is stored before the generation bump so onPagerSettled can compare the
        // pending IM room against the pager.
        activeFetch = ticket
        val gen = generation.incrementAndGet()
        enterJob?.cancel()
        // Cleared here and again in applyRoom; it stays null until set elsewhere after a join.
        imRoomId = null
        enterJob = SdkRuntime.scope.launch {
            try {
                val session = withContext(Dispatchers.IO) { fetchEnterSession(room) }
                if (session == null) {
                    onReportError?.invoke("enter room failed")
                    return@launch
                }
                // The failure report above is not guarded by the generation, so a stale enter can
                // still report an error; only the apply below is guarded.
                if (!isCurrentEnter(gen, room.roomId)) return@launch
                applyLiveAccessMediaGate(room.roomId, session.liveAccess, session.hasLiveAccess)
                applyRoom(room, session, switchFromPager, false, streamReady)
                // The UI is applied before the IM join starts, so callbacks fire even if the join
                // later goes pending.
                runWithImJoin(session, gen, room.roomId, ticket) { true }
            } catch (e: LiveStateException) {
                // LiveStateException from fetchEnterSession (any nonzero code) is routed as a room
                // event instead of an error report.
                onRoomEvent?.invoke(room, e.message.orEmpty(), e.code, switchFromPager)
            }
        }
    }

    private fun applyRoom(
        room: LiveFeedRoom,
        session: LiveEnterSession,
        switchFromPager: Boolean,
        streaming: Boolean,
        streamAtStart: Boolean,
    ) {
        this.streaming = streaming
        pagerRoom = room
        roomSession = session
        mode = CoordinatorMode.ROOM
        surface = PlayerSurface.LIVE_ROOM
        imRoomId = null
        if (feedController.currentRoom?.roomId != room.roomId) {
            feedController.focusRoom(room.roomId)
        }
        feedController.setScrollEnabled(true)
        notifyStateChanged()
        if (switchFromPager) {
            onSwitchEntered?.invoke(room, session)
        } else {
            onRoomEntered?.invoke(room, session)
        }
        notifyRoomShown(room, streamAtStart)
    }

    private fun notifyRoomShown(
        room: LiveFeedRoom,
        streamAtStart: Boolean,
    ) {
        // Seamless mode is on exactly when the stream must be started fresh; a reused stream turns
        // it off.
        onSeamlessChanged?.invoke(!streamAtStart)
        if (streamAtStart) {
            feedController.reuseStream(room.roomId)
            return
        }
        feedController.startStream(room.roomId)
    }

    fun exitRoom(
        keepSettle: Boolean,
        restoreRecommend: Boolean,
        force: Boolean,
    ) {
        if (mode == CoordinatorMode.FEED && !force) {
            Logger.info(TAG, "exitToFeed ignored — already FEED")
            return
        }
        val runtime = SdkRuntime
        // If no pager room was recorded, the feed's current room is used, and an empty id is
        // published when both are missing.
        val leavingRoomId = pagerRoom?.roomId ?: feedController.currentRoom?.roomId.orEmpty()
        runtime.publishImState(leavingRoomId)
        activeFetch = null
        // Bumping the generation makes every in-flight enter fail its isCurrentEnter checks,
        // including ones already past a cancellation point.
        generation.incrementAndGet()
        applyJob?.cancel()
        applyJob = null
        enterJob?.cancel()
        settleJob?.cancel()
        // The state reset is posted to Main, so mode stays ROOM until it runs. Callers that read
        // the state right after exitRoom still see the old room.
        runtime.scope.launch(Dispatchers.Main) {
            releaseResources()
            mode = CoordinatorMode.FEED
            feedController.showPager()
            surface = PlayerSurface.FEED_PREVIEW
            roomSession = null
            pagerRoom = null
            imRoomId = null
            if (restoreRecommend) {
                feedController.reloadRecommend()
            }
            notifyStateChanged()
            onExitToFeed?.invoke()
        }
    }

    fun exitToFeed(
        keepSettleTimer: Boolean = true,
        restoreRecommendFeed: Boolean = false,
    ) {
        exitRoom(keepSettleTimer, restoreRecommendFeed, force = false)
    }

    fun forceExitToFeed() {
        exitRoom(keepSettle = true, restoreRecommend = false, force = true)
    }

    fun resetToFeed() {
        // Unlike exitRoom, this resets on the caller's thread, does not clear pagerRoom and fires
        // no callbacks.
        val leavingRoomId = pagerRoom?.roomId ?: feedController.currentRoom?.roomId.orEmpty()
        SdkRuntime.publishImState(leavingRoomId)
        activeFetch = null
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
        surface = PlayerSurface.FEED_PREVIEW
        roomSession = null
        imRoomId = null
    }

    fun onPagerSettled(room: LiveFeedRoom) {
        if (mode != CoordinatorMode.ROOM) return
        val index = feedController.currentIndex
        val sessionRoomId = roomSession?.roomId ?: ""
        val runtime = SdkRuntime
        val userId = runtime.account.userId ?: ""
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
        // decided by pagerTargetMatches from the error state and the pending fetch room.
        val restoreIm = pagerTargetMatches(
            pagerRoom?.roomId,
            room.roomId,
            surface == PlayerSurface.ERROR,
            activeFetch?.roomId,
        )
        if (pagerRoom?.roomId != room.roomId || surface == PlayerSurface.ERROR || restoreIm) {
            if (restoreIm) {
                Logger.info(TAG, "same-room settle restoring IM room=${room.roomId}")
            }
            settleJob?.cancel()
            // With neither a settled stream nor a ready primary player, the enter is debounced;
            // otherwise it enters at once and reuses the stream.
            if (!feedController.isStreamSettled(room) && !playerController.isPrimaryReady(room)) {
                NativeDiagnostics.trace(
                    "pager_settled_no_stream",
                    room.roomId,
                    detail = "hasCred=${room.hasCredentials} last=${pagerRoom?.roomId ?: ""}",
                )
                // Wait briefly so a pager that is still moving does not trigger an enter.
                settleJob = runtime.scope.launch {
                    delay(PRELOAD_ENTER_DEBOUNCE_MS)
                    // A pager that moved during the 150 ms delay drops this enter; cancelling
                    // settleJob also drops it when a newer settle arrives.
                    if (feedController.currentRoom?.roomId != room.roomId) {
                        NativeDiagnostics.recordEnterDrop(room.roomId, "pager_moved")
                        Logger.info(TAG, "drop debounced settle room=${room.roomId} pager moved")
                        return@launch
                    }
                    NativeDiagnostics.trace(
                        "debounced_enter",
                        room.roomId,
                        detail = "hasCred=${room.hasCredentials} debounceMs=150",
                    )
                    // Passes streamReady=false, so applyRoom starts a new stream instead of
                    // reusing one.
                    enterRoom(room, true, false)
                }
                return
            }
            enterRoom(room, true, true)
            return
        }
        // Settling on the same room with no error and nothing to restore only clears seamless
        // mode.
        onSeamlessChanged?.invoke(false)
    }

    fun setRoomMuted(
        roomId: String,
        muted: Boolean,
    ) {
        // A blank id falls back to the shown room, which prefers the session room, then the pager
        // room, then the feed's current room.
        val streamId = roomId.ifBlank { snapshotState().shownRoomId }
        feedController.setMuted(streamId, muted)
    }

    fun setPlaybackVolume(percent: Int) {
        if (mode != CoordinatorMode.ROOM) return
        feedController.setVolume(percent)
    }

    fun setAccessMode(
        accessMode: String,
        floating: Boolean,
    ) {
        feedController.setAccessMode(accessMode, floating)
    }

    fun restoreRecommendFeed() {
        SdkRuntime.scope.launch(Dispatchers.Main) {
            feedController.reloadRecommend()
        }
    }

    fun openRoom(
        roomId: String,
        requestId: String,
        force: Boolean,
    ) {
        SdkRuntime.scope.launch(Dispatchers.Main) {
            val room = feedController.currentRoom
            if (room == null || room.roomId != roomId) return@launch
            // force is passed as switchFromPager, so a forced open skips the already-in-room check
            // and fires onSwitchEntered.
            enterRoom(room, force)
        }
    }

    private fun releaseResources() {
        // Release failures are ignored so enter and exit paths always continue.
        runCatching { SdkRuntime.mediaSession.release() }
    }

    fun isInRoom(roomId: String): Boolean {
        // All four must hold. A room still applying, or one in the ERROR surface, does not count
        // as entered.
        return mode == CoordinatorMode.ROOM && pagerRoom?.roomId == roomId && roomSession != null && surface == PlayerSurface.LIVE_ROOM
    }

    fun snapshotState(): LiveContainerSnapshot {
        return LiveContainerSnapshot(
            mode = mode,
            surface = surface,
            shownRoomId = roomSession?.roomId ?: pagerRoom?.roomId ?: feedController.currentRoom?.roomId.orEmpty(),
            hostUid = SdkRuntime.account.hostUid,
            capabilities =
                if (mode == CoordinatorMode.ROOM && surface != PlayerSurface.ERROR) {
                    LiveRoomCapabilities.inRoom()
                } else {
                    LiveRoomCapabilities.inFeed()
                },
            roomSession = roomSession,
            streaming = streaming,
            imRoomId = imRoomId,
            generation = generation.get(),
            usesLiveContainer = feedController.settings.usesLiveContainer,
        )
    }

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
            roomSession.sessionId.toInt(),
            roomSession.imGroupId.ifBlank { roomSession.roomId },
        ) { isCurrentEnter(gen, roomId) }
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
        launch { joinIm(session, gen, roomId, ticket) }
        val result = block()
        // The result is dropped when the enter went stale while [block] ran. The launched join is
        // a child of this scope, so this returns only after joinIm has also finished.
        if (isCurrentEnter(gen, roomId)) result else null
    }

    private fun fetchEnterSession(room: LiveFeedRoom): LiveEnterSession? {
        val response = SdkRuntime.api.request(
            "POST",
            "/room/api/v1/rooms/${room.roomId}/enter",
            body = JSONObject(),
        )
        // A missing code reads as -1 and is treated as failure.
        val code = response.optInt("code", -1)
        if (code != 0) {
            val message = response.optString("message").ifBlank { "enter failed code=$code" }
            // Only code 6002 is reported as an API rejection; every nonzero code still throws.
            if (code == 6002) {
                NativeDiagnostics.reportFailure("enter_api_reject", room.roomId, code, "msg=$message")
            }
            throw LiveStateException(code, message)
        }
        // A success response with no data object yields null, which the callers treat as an enter
        // failure.
        val data = response.optJSONObject("data") ?: return null
        // The server room id wins only when positive, e.g. room_id 0 or absent keeps the requested
        // room.roomId.
        val roomId = data.optLong("room_id", 0L).takeIf { it > 0L }?.toString() ?: room.roomId
        val rtcChannel = data.optString("rtc_channel").ifBlank { room.rtcChannel }
        val rtcToken = data.optString("rtc_token").ifBlank { room.rtcToken }
        val rtcTokenUid = data.optInt("rtc_token_uid", room.rtcUid)
        // rtc_host_uid is preferred and host_rtc_uid is the fallback; a non-positive result from
        // either key means absent, ending at 0.
        val hostRtcUid = readUid(data, "rtc_host_uid").takeIf { it > 0 }
            ?: readUid(data, "host_rtc_uid").takeIf { it > 0 }
            ?: 0
        // The group id falls back from im_group_id to im_channel, then to the resolved room id.
        val imGroupId = data.optString("im_group_id").ifBlank {
            data.optString("im_channel").ifBlank { roomId }
        }
        val im = data.optJSONObject("im")
        val sessionId = data.optLong("session_id", 0L)
        // Key order sets priority: top-level im_app_key, appkey, app_key, then the nested im
        // object's appkey and app_key.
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
        val imToken = data.optString("im_token").ifBlank { im?.optString("token") ?: "" }
        val tokenExpireAt = data.optLong("token_expire_at", 0L)
        val onlineCount = data.optInt("online_count", 0)
        val playbackSessionId = data.optLong("playback_session_id", 0L)
        val liveAccess = LiveAccessState.fromJson(data.optJSONObject("live_access"))
        // liveAccess is parsed even when the key is missing; this flag lets the media gate skip
        // blocking when the server sent nothing.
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

    companion object {
        private const val TAG = "LiveRoomCoord"
        private const val PRELOAD_ENTER_DEBOUNCE_MS = 150L

        /** Reads a uid given as a number or numeric string; anything outside 0..Int.MAX_VALUE yields 0. */
        private fun readUid(json: JSONObject, key: String): Int {
            if (json.has(key) && !json.isNull(key)) {
                val raw = json.opt(key) ?: return 0
                // An Int is returned as-is before the range check below.
                if (raw is Int) return raw
                val value = when (raw) {
                    is Long -> raw
                    is Number -> raw.toLong()
                    is String -> raw.toLongOrNull() ?: return 0
                    else -> return 0
                }
                // 2147483648 is Int.MAX_VALUE + 1, so every value that passes fits in an Int.
                if (value >= 0L && value < 2147483648L) {
                    return value.toInt()
                }
            }
            return 0
        }
    }
}
