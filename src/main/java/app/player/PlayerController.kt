package app.player

import android.view.TextureView
import app.feed.LiveFeedRoom
import app.live.page.LivePage
import app.live.room.LiveEnterSession
import app.rtc.RtcLogger

/**
 * The feed's players over the video page: the primary room plays through [rtc]; neighbour rooms
 * are held as preview slots (room, view, pager page) until one is promoted to the primary room.
 */
class PlayerController(private val rtc: LivePage) {
    private class Slot(val room: LiveFeedRoom, var view: TextureView?, val page: Int, val cardSeq: Int)

    private val slots = LinkedHashMap<String, Slot>()
    private var cardSeq = 0

    private fun hold(room: LiveFeedRoom, view: TextureView?, page: Int) {
        // A room keeps the sequence number it got when first held; only a new room takes the next
        // one, e.g. 1, 2, 3 for three new rooms.
        slots[room.roomId] = Slot(room, view, page, slots[room.roomId]?.cardSeq ?: ++cardSeq)
    }

    fun preload(room: LiveFeedRoom, view: TextureView?, reason: String) {
        // The room already playing is not held as a preview.
        if (rtc.currentRoomId() == room.roomId) return
        RtcLogger.INSTANCE.logInfo("preload room=${room.roomId} reason=$reason")
        // Page -1 marks a room not yet placed on a page, unless it already had one.
        hold(room, view, slots[room.roomId]?.page ?: -1)
    }

    fun schedulePreload(room: LiveFeedRoom, page: Int) {
        // The view attached earlier is kept; only the page changes.
        if (rtc.currentRoomId() != room.roomId) hold(room, slots[room.roomId]?.view, page)
    }

    fun prepareRoom(room: LiveFeedRoom, view: TextureView) {
        hold(room, view, PRIMARY_PAGE)
        // Only the room already playing gets the view now; another room waits for promote.
        if (rtc.currentRoomId() == room.roomId) rtc.bindVideoView(view)
    }

    /** Makes the room the primary one: its session starts (as a preview) and renders into [view]. */
    fun promote(room: LiveFeedRoom, view: TextureView) {
        hold(room, view, PRIMARY_PAGE)
        // startSession keeps a same-room session that is already joining or joined.
        rtc.startSession(room.roomId, room.rtcChannel, room.rtcToken, room.rtcUid, room.hostUid, preview = true)
        rtc.bindVideoView(view)
    }

    /** Gives the entered room its session: kept in place when [force] and already running, else joined anew. */
    fun upgradeSession(currentSession: LiveEnterSession, force: Boolean): Boolean {
        // False also covers a fresh join that failed; it only says the session was not kept in
        // place.
        if (force && rtc.upgradeInPlace(currentSession.roomId, currentSession.rtcToken)) return true
        rtc.startSession(
            currentSession.roomId, currentSession.rtcChannel, currentSession.rtcToken,
            currentSession.rtcUid, currentSession.hostUid, preview = false,
        )
        return false
    }

    fun attachVideo(roomId: String, view: TextureView): Boolean {
        if (rtc.currentRoomId() != roomId) return false
        rtc.bindVideoView(view)
        return true
    }

    fun attachSecondary(roomId: String, view: TextureView): Boolean {
        val slot = slots[roomId] ?: return false
        slot.view = view
        return true
    }

    fun hasCover(roomId: String): Boolean = roomId in slots

    fun canSwitchTo(room: LiveFeedRoom): Boolean = slots[room.roomId]?.view != null && rtc.currentRoomId() != room.roomId

    fun canPrune(room: LiveFeedRoom): Boolean = room.roomId in slots && rtc.currentRoomId() != room.roomId

    fun getCardSeq(roomId: String): Int = slots[roomId]?.cardSeq ?: -1

    fun getPage(roomId: String): Int = slots[roomId]?.page ?: -1

    fun isRoomActive(roomId: String): Boolean = rtc.isPlaying(roomId)

    fun isActiveRoom(roomId: String): Boolean = rtc.isPlaying(roomId)

    fun isStreamReady(roomId: String): Boolean = rtc.isPlaying(roomId)

    fun isPrimaryReady(room: LiveFeedRoom): Boolean = rtc.isPlaying(room.roomId)

    fun isInRoom(room: LiveFeedRoom): Boolean = rtc.currentRoomId() == room.roomId

    fun isSessionPending(room: LiveFeedRoom): Boolean = rtc.isStreamPending(room.roomId)

    /** The room's stream is joined but shows no frame yet, so neighbour preloads wait. */
    fun isWaitingDual(roomId: String): Boolean = rtc.isStreamPending(roomId)

    fun isPreloadSuspended(roomId: String): Boolean = isWaitingDual(roomId)

    fun removeRoom(room: LiveFeedRoom) {
        slots.remove(room.roomId)
        // Removing the playing room also ends its session.
        if (rtc.currentRoomId() == room.roomId) rtc.stopSession()
    }

    fun clearVideoView() = rtc.unbindVideoView()

    fun stopPlayback() = rtc.stopSession()

    fun stop() = stopAll()

    fun stopAll() {
        slots.clear()
        rtc.stopSession()
    }

    fun release() {
        slots.clear()
        // Only the view is unbound; a running session goes on until stopAll or stopPlayback.
        rtc.unbindVideoView()
    }

    private companion object {
        const val PRIMARY_PAGE = 1
    }
}
