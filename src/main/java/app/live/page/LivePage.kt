/*
 * Drives one video engine through sessions. startSession leaves the old channel, numbers a new
 * RtcCallbackSession and joins with a listener bound to it; only after a successful join does it
 * store the session, reapply mutes and masks, and rebind the view. Engine callbacks pass
 * isCurrent, then move joinState to JOINED, mark audio active, or end waitingFirstFrame through
 * render. Mutes and masks live in per-room sets that applyAudio and applyVideo evaluate against
 * whichever room is current.
 */
package app.live.page

import android.content.Context
import android.view.TextureView
import android.view.ViewGroup
import app.rtc.RtcCallbackSession
import app.rtc.RtcEngineKind
import app.rtc.RtcJoinState
import app.rtc.RtcLogger
import app.rtc.RtcPredicates
import app.rtc.RtcRenderSignal
import app.rtc.RtcTextureEffects
import app.rtc.SurfaceSlotCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import stubs.rtc.RtcEngine

/**
 * The video page: one RTC session at a time over the video engine, shown in the feed's view or in
 * the container's own view, with per-room audio mutes and video masks. Engine callbacks reach the
 * listeners only while the session they were issued for is still the current one.
 */
class LivePage(private val context: Context, private val kind: RtcEngineKind) {
    /** What commitSettle reports: the room the page was last asked to show and the room it shows. */
    class RoomSelection(val requestedViewId: String, val viewId: String, val userVideoUrl: String?, val code: Int, val msg: String)

    /**
     * Created lazily by engine(). stopSession sets it to null unless preserveEngine is set.
     */
    internal var engine: RtcEngine? = null
        private set
    private var preserveEngine = false
    private var onLog: ((String) -> Unit)? = null
    private var playerStateListener: ((String, Boolean) -> Unit)? = null
    private var roomSelectionListener: ((RoomSelection, Boolean) -> Unit)? = null
    private var firstAudioListener: ((String, Int) -> Unit)? = null
    private var ticketMaskListener: ((String, Boolean) -> Unit)? = null

    /**
     * Incremented on each start that passes the active-session check, even when the join then
     * fails. isCurrent and commitSettle compare sessions and slots by this number.
     */
    private var generation = 0
    /**
     * Assigned only after joinChannel returns 0, and cleared by clearSession.
     */
    private var session: RtcCallbackSession? = null
    private var joinState = RtcJoinState.IDLE
    /**
     * Empty for quiet joins, replaced by upgradeInPlace, and null with no session.
     */
    private var rtcToken: String? = null
    private var previewMode = false
    /**
     * A session on this room reports "preview" mode even when previewMode is false.
     */
    private var previewRoomId: String? = null
    private var previewPaused = false
    /**
     * True from a successful start until render accepts a signal. While it is true, isPlaying is
     * false and isStreamPending is true.
     */
    private var waitingFirstFrame = false
    private var audioActive = false
    private var h5Muted = false
    /**
     * The four room sets outlive sessions: a mark on a room takes effect whenever that room
     * becomes the current session.
     */
    private val remoteMutedRooms = mutableSetOf<String>()
    private val audioDisabledRooms = mutableSetOf<String>()
    private val ticketMaskedRooms = mutableSetOf<String>()
    private val accessMaskedRooms = mutableSetOf<String>()
    private var containerView: TextureView? = null
    /**
     * The view the engine draws into and the effects target; it is either containerView or a view
     * passed by a caller.
     */
    private var boundView: TextureView? = null
    private val slots = SurfaceSlotCache()
    private var requestedViewId = ""

    val roomName: String? get() = session?.roomId

    fun setPreserveEngine(preserve: Boolean) {
        preserveEngine = preserve
    }

    fun setOnLog(log: ((String) -> Unit)?) {
        onLog = log
    }

    /**
     * Sets the flag on RtcLogger.INSTANCE, not on this page alone.
     */
    fun setLogVerbose(verbose: Boolean) = RtcLogger.INSTANCE.setDebugEnabled(verbose)

    fun setPlayerStateListener(listener: ((roomId: String, isPlaying: Boolean) -> Unit)?) {
        playerStateListener = listener
    }

    fun setRoomSelectionListener(listener: ((selection: RoomSelection, delivered: Boolean) -> Unit)?) {
        roomSelectionListener = listener
    }

    fun setFirstAudioListener(listener: ((roomId: String, userId: Int) -> Unit)?) {
        firstAudioListener = listener
    }

    /** The feed learns each room's ticket mask as the page sets it. */
    fun setTicketMaskListener(listener: ((roomId: String, masked: Boolean) -> Unit)?) {
        ticketMaskListener = listener
    }

    fun currentRoomId(): String? = session?.roomId

    /** Callers compare this with room ids, so it names the session by its room. */
    fun currentChannel(): String? = session?.roomId

    fun currentRtcToken(): String? = rtcToken

    /**
     * Suppose a room session runs on room A after setRoomPreviewActive(true, "A"); this reports
     * "preview".
     */
    fun currentRtcMode(): String = when {
        session == null -> "idle"
        previewMode || previewRoomId == session?.roomId -> "preview"
        else -> "room"
    }

    fun isJoined(): Boolean = joinState == RtcJoinState.JOINED

    /**
     * Stays false while any mute applies to the current room, even after first audio.
     */
    fun isAudioActive(): Boolean = audioActive && !audioMuted()

    fun isPreviewPaused(): Boolean = previewPaused

    fun isStreamPending(roomId: String): Boolean = session?.roomId == roomId && waitingFirstFrame

    internal fun isPlaying(roomId: String): Boolean =
        session?.roomId == roomId && joinState == RtcJoinState.JOINED && !waitingFirstFrame

    /**
     * Builds the engine if needed; it joins no channel.
     */
    suspend fun ensureConnected() {
        withContext(Dispatchers.Main) { engine() }
    }

    fun joinRoom(roomId: String, channel: String, token: String, appId: String, uid: Int, hostUid: Int) {
        log("joinRoom room=$roomId channel=$channel uid=$uid host=$hostUid appIdLen=${appId.length}")
        startSession(roomId, channel, token, uid, hostUid, preview = false)
        // This also runs when the join failed. With no session, bindVideoView only sets the engine
        // view and effects.
        if (boundView == null) containerView?.let { bindVideoView(it) }
    }

    /** Joins the feed's room without a token; returns the room id once it is the current session. */
    suspend fun joinRoomQuiet(roomId: String, zegoRoomId: String, streamId: String, previewMode: Boolean, reason: String): String? =
        withContext(Dispatchers.Main) {
            log("joinRoomQuiet room=$roomId channel=$zegoRoomId stream=$streamId preview=$previewMode reason=$reason")
            // The join uses an empty token and 0 for both uid and hostUid. The result is null when
            // the join fails.
            if (startSession(roomId, zegoRoomId, "", 0, 0, previewMode)) roomId else null
        }

    internal fun startSession(roomId: String, channel: String, token: String, uid: Int, hostUid: Int, preview: Boolean): Boolean {
        val current = session
        // When isActiveSession accepts the running session for this room and channel, the call
        // returns true without rejoining.
        if (RtcPredicates.isActiveSession(current?.roomId, current?.channel, joinState, roomId, channel)) return true
        // The old channel is left before the new join, so a failed join leaves the page with no
        // session.
        clearSession()
        generation += 1
        val s = RtcCallbackSession(generation, roomId, channel, hostUid, generation, generation)
        if (engine().joinChannel(channel, uid, hostUid, events(s)) != 0) {
            log("join failed room=$roomId channel=$channel")
            return false
        }
        // The new room's mutes and masks are applied here, and the bound view is rebound so a slot
        // is recorded for this generation.
        session = s
        joinState = RtcJoinState.JOINING
        rtcToken = token
        previewMode = preview
        waitingFirstFrame = true
        requestedViewId = roomId
        applyAudio()
        applyVideo()
        boundView?.let { bindVideoView(it) }
        return true
    }

    /** Keeps the running session of [roomId] and gives it the room's own credentials. */
    internal fun upgradeInPlace(roomId: String, token: String): Boolean {
        // The channel stays joined and waitingFirstFrame is untouched, so a stream that is playing
        // keeps playing.
        if (session?.roomId != roomId) return false
        rtcToken = token
        previewMode = false
        return true
    }

    /**
     * Notifies the listener with false for the room that ran; nothing is reported when no session
     * existed.
     */
    fun stopSession() {
        val s = session
        clearSession()
        if (!preserveEngine) engine = null
        if (s != null) {
            log("stopSession room=${s.roomId}")
            playerStateListener?.invoke(s.roomId, false)
        }
    }

    /**
     * The preview is marked paused even when a room session keeps running.
     */
    fun stopPreview() {
        previewPaused = true
        if (previewMode) stopSession()
    }

    fun setFeedActive(active: Boolean) {
        previewPaused = !active
    }

    fun setRoomPreviewActive(active: Boolean, roomId: String?) {
        previewRoomId = if (active) roomId else null
    }

    /**
     * delivered is true only when the slot cache holds a slot of the current generation, that is,
     * a view was bound after this session started. code is -1 with no session and 0 otherwise.
     */
    fun commitSettle() {
        val s = session
        val selection = RoomSelection(requestedViewId, s?.roomId ?: "", null, if (s == null) -1 else 0, joinState.name)
        roomSelectionListener?.invoke(selection, s != null && slots.slot?.generation == s.generation)
    }

    fun requestH5Mute(mute: Boolean) {
        h5Muted = mute
        applyAudio()
    }

    /** [muted] mutes the room's remote audio (ticket rooms). */
    fun setRoomRemoteMuted(muted: Boolean, room: String) {
        // A mark on a room that is not current takes effect only once that room's session starts.
        remoteMutedRooms.mark(room, muted)
        applyAudio()
    }

    fun setRoomAudioEnabled(enabled: Boolean, room: String) {
        audioDisabledRooms.mark(room, !enabled)
        applyAudio()
    }

    fun setTicketVideoMask(masked: Boolean, room: String) {
        ticketMaskedRooms.mark(room, masked)
        applyVideo()
        // The listener hears each call, including calls for rooms that are not current.
        ticketMaskListener?.invoke(room, masked)
    }

    /** A room without app access is masked and its remote video is not received. */
    fun setAppAccessVideoMask(blocked: Boolean, room: String) {
        accessMaskedRooms.mark(room, blocked)
        applyVideo()
    }

    /**
     * blocked is inverted, so applyRtcAudio(true, r) disables audio for room r.
     */
    fun applyRtcAudio(blocked: Boolean, roomId: String) = setRoomAudioEnabled(!blocked, roomId)

    fun applyRtcVideo(blocked: Boolean, roomId: String) = setAppAccessVideoMask(blocked, roomId)

    fun attachContainer(container: ViewGroup) {
        detachContainer()
        val view = TextureView(context)
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        containerView = view
        // The view is bound only when a session exists and no other view is bound.
        if (boundView == null && session != null) bindVideoView(view)
    }

    fun detachContainer() {
        val view = containerView ?: return
        containerView = null
        // The engine is unbound only when the container's view was the bound one; a view bound by
        // a caller stays.
        if (boundView === view) unbindVideoView()
        (view.parent as? ViewGroup)?.removeView(view)
    }

    fun bindVideoView(view: TextureView) {
        val s = session
        val slot = slots.slot
        // Returns without changes when isSurfaceRebind says this slot needs no rebind. With no
        // session or no slot, the view is always bound.
        if (s != null && slot != null &&
            !RtcPredicates.isSurfaceRebind(s.roomId, slot.roomId, slot.canvas === view, slot.generation == s.generation)
        ) return
        // Blur and dim are cleared from the previous view so they do not linger on a view that is
        // no longer drawn into.
        boundView?.takeIf { it !== view }?.let { RtcTextureEffects.INSTANCE.clearEffect(it) }
        boundView = view
        engine?.setView(view)
        applyVideo()
        if (s == null) return
        slots.obtainSlot(s.generation, s.roomId, s.expectedHostUid, view, null, null)
        requestedViewId = s.roomId
        // VIEW_REBOUND may end waitingFirstFrame, which tells the listener that the room plays.
        render(s.roomId, RtcRenderSignal.VIEW_REBOUND)
    }

    internal fun unbindVideoView() {
        boundView?.let { RtcTextureEffects.INSTANCE.clearEffect(it) }
        boundView = null
        // The slot goes with the view, so commitSettle reports not delivered until the next bind.
        slots.clear()
        engine?.setView(null)
    }

    private fun engine(): RtcEngine = engine ?: when (kind) {
        RtcEngineKind.DEFAULT -> RtcEngine()
    }.also {
        engine = it
        // The new engine gets the bound view at once, which may be null.
        it.setView(boundView)
    }

    private fun clearSession() {
        // Keeps the engine, the room sets and the bound view.
        engine?.leaveChannel()
        session = null
        joinState = RtcJoinState.IDLE
        rtcToken = null
        previewMode = false
        waitingFirstFrame = false
        audioActive = false
        slots.clear()
    }

    /**
     * Each listener captures its own session, so a late callback is checked against the session
     * that issued it.
     */
    private fun events(s: RtcCallbackSession) = object : RtcEngine.Events {
        override fun onJoined(channel: String, uid: Int) {
            if (!isCurrent(s, channel, 0, "joined")) return
            joinState = RtcJoinState.JOINED
            log("joined room=${s.roomId} channel=$channel uid=$uid")
        }

        override fun onFirstRemoteFrame(channel: String, uid: Int) {
            if (isCurrent(s, channel, uid, "first_frame")) render(s.roomId, RtcRenderSignal.PHYSICAL_FIRST_FRAME)
        }

        override fun onFirstRemoteAudio(channel: String, uid: Int) {
            if (!isCurrent(s, channel, uid, "first_audio")) return
            audioActive = true
            firstAudioListener?.invoke(s.roomId, uid)
        }
    }

    /**
     * A stale event is logged with both generations and then dropped.
     */
    private fun isCurrent(s: RtcCallbackSession, channel: String, uid: Int, event: String): Boolean {
        val cur = session
        if (cur != null && s.matches(cur.generation, cur.roomId, channel, cur.expectedHostUid, uid)) return true
        RtcLogger.INSTANCE.logWarning("drop $event room=${s.roomId} generation=${s.generation} current=${cur?.generation}")
        return false
    }

    private fun render(roomId: String, signal: RtcRenderSignal) {
        // Once canRenderFrame accepts a signal, later frames no longer notify the listener,
        // because the flag is now false.
        if (!RtcPredicates.canRenderFrame(signal, waitingFirstFrame)) return
        waitingFirstFrame = false
        playerStateListener?.invoke(roomId, true)
    }

    /**
     * With h5Muted false and a session on room A, where A is in audioDisabledRooms, the result is
     * true. With no session, only h5Muted counts.
     */
    private fun audioMuted(): Boolean {
        val room = session?.roomId
        return h5Muted || room != null && (room in remoteMutedRooms || room in audioDisabledRooms)
    }

    private fun applyAudio() {
        engine?.muteRemoteAudio(audioMuted())
    }

    /**
     * An access mask both mutes the remote video and dims the view, while a ticket mask only blurs
     * the view.
     */
    private fun applyVideo() {
        val room = session?.roomId
        engine?.muteRemoteVideo(room != null && room in accessMaskedRooms)
        val view = boundView ?: return
        RtcTextureEffects.INSTANCE.setBlurEnabled(view, room != null && room in ticketMaskedRooms)
        RtcTextureEffects.INSTANCE.setDimEnabled(view, room != null && room in accessMaskedRooms)
    }

    private fun MutableSet<String>.mark(room: String, on: Boolean) {
        if (on) add(room) else remove(room)
    }

    /**
     * Each message goes to RtcLogger first, then to the optional onLog hook.
     */
    private fun log(msg: String) {
        RtcLogger.INSTANCE.logInfo(msg)
        onLog?.invoke(msg)
    }
}
