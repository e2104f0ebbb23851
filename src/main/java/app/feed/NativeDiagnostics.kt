/*
 * Turns feed, pager and room-coordinator events into single debug lines under one tag. Nearly each
 * method formats its arguments as key=value pairs and hands them, with an event name, to the
 * two-argument log, which joins them with one space. A few methods only forward to another one,
 * and describeRooms and describeFeed just build strings that callers can pass as detail. Nothing
 * is kept between calls, so the methods can be called in any order.
 */
package app.feed

import app.log.Logger

/**
 * Diagnostics of the native feed, the room coordinator and the gesture layer. Log-only: every
 * call writes one debug line through [Logger] and keeps no state.
 */
object NativeDiagnostics {
    /**
     * Tag given to Logger.debug by both log overloads, so lines routed here from RoomEventTracker
     * carry it too.
     */
    private const val TAG = "NativeDiag"

    /** The same object for Java callers. */
    @JvmField
    val shared = this

    /**
     * Event and detail are joined with one space, so an empty detail still leaves a trailing
     * space: log("a", "") writes "a ".
     */
    fun log(event: String, detail: String) = Logger.debug(TAG, "$event $detail")

    /**
     * Writes the message as it stands, with no event prefix.
     */
    fun log(message: String) = Logger.debug(TAG, message)

    /**
     * Becomes "rtc <message>" through the two-argument overload.
     */
    fun logRtc(message: String) = log("rtc", message)

    /**
     * Same output as log(event, detail).
     */
    fun record(event: String, detail: String) = log(event, detail)

    /**
     * Puts a star before the entry at index and joins all ids with commas, so ["a","b","c"] with
     * index 1 gives "a,*b,c". An index outside the list, such as -1, marks no entry, and an empty
     * list gives an empty string. Nothing is logged here.
     */
    fun describeRooms(roomIds: List<String>, index: Int): String =
        roomIds.mapIndexed { i, id -> if (i == index) "*$id" else id }.joinToString(",")

    /**
     * Builds "key@index", such as "home@3"; nothing is logged.
     */
    fun describeFeed(context: FeedContext, index: Int): String = "${context.key}@$index"

    // Feed controller
    fun logSelection(currentRoomId: String?, requestedViewId: Any?, viewId: Any?, hasVideoUrl: Boolean, code: Any?, msg: Any?, match: Boolean) =
        log("selection", "current=$currentRoomId requested=$requestedViewId view=$viewId video=$hasVideoUrl code=$code msg=$msg match=$match")

    fun logFirstAudio(roomId: String, userId: Any?) = log("first_audio", "room=$roomId user=$userId")

    fun logResumeSkipped(reason: String) = log("resume_skipped", reason)

    fun logResume(roomId: String, index: Int) = log("resume", "room=$roomId index=$index")

    fun logStaleStreamReady(roomId: String, currentRoomId: String) = log("stream_ready_stale", "room=$roomId current=$currentRoomId")

    /**
     * Only the context's key is written, not the whole context.
     */
    fun logApply(context: FeedContext, size: Int, startRoomId: String) = log("pool_apply", "ctx=${context.key} size=$size start=$startRoomId")

    fun logAppend(context: FeedContext, page: Int, count: Int, total: Int, hasMore: Boolean) =
        log("append", "ctx=${context.key} page=$page count=$count total=$total hasMore=$hasMore")

    fun markRoomAccess(roomId: String, allowed: Boolean) = log("room_access", "room=$roomId allowed=$allowed")

    /**
     * The defaults show what the caller left out: index -1 and an empty room. extra follows after
     * a space, so an empty extra leaves a trailing space.
     */
    fun logPagerEvent(event: String, contextKey: String, index: Int = -1, roomId: String = "", extra: String = "") =
        log(event, "ctx=$contextKey index=$index room=$roomId $extra")

    fun logStreamReady(roomId: String, reason: String) = log("stream_ready", "room=$roomId reason=$reason")

    /**
     * The token is never written; the line shows only token=true or token=false, depending on
     * whether it is non-null.
     */
    fun logSettled(index: Int, roomId: String, rtcRoomId: String?, rtcToken: Any?, streamReady: Boolean, coversVisible: Boolean, rtcMode: Any?) =
        log("settled", "index=$index room=$roomId rtcRoom=$rtcRoomId token=${rtcToken != null} ready=$streamReady covers=$coversVisible mode=$rtcMode")

    /**
     * roomList is wrapped in brackets, so describeRooms output fits there, such as rooms=[a,*b].
     */
    fun logNativeSettle(event: String, index: Int, roomId: String, sessionRoomId: String = "", roomList: String = "") =
        log(event, "index=$index room=$roomId session=$sessionRoomId rooms=[$roomList]")

    /**
     * As in logSettled, only whether the token is non-empty is logged. streamActive and
     * streamReady read false when the caller does not pass them.
     */
    fun logRoomEvent(
        phase: String,
        contextKey: String,
        index: Int,
        targetRoomId: String,
        currentRoomId: String,
        token: String,
        sessionRoomId: String,
        streamActive: Boolean = false,
        streamReady: Boolean = false,
        extra: String = "",
    ) = log(phase, "ctx=$contextKey index=$index target=$targetRoomId current=$currentRoomId token=${token.isNotEmpty()} session=$sessionRoomId active=$streamActive ready=$streamReady $extra")

    fun reportPreloadSkip(roomId: String, reason: String) = log("preload_skip", "room=$roomId reason=$reason")

    fun roomEvent(phase: String, roomId: String, detail: String = "") = log(phase, "room=$roomId $detail")

    fun roomSelected(roomId: String, index: Int) = log("room_selected", "room=$roomId index=$index")

    /**
     * The room id is written under key=. The user id appears only as auth=true or auth=false,
     * depending on whether it is non-empty.
     */
    fun report(event: String, position: Int, roomId: String, userId: String, cardSeq: Any?, pageNo: Any?, status: String) =
        log(event, "position=$position key=$roomId auth=${userId.isNotEmpty()} cardSeq=$cardSeq page=$pageNo status=$status")

    fun markSettle(source: String) = log("settle_mark", source)

    fun pageSettled(position: Int, roomId: String, source: String) = log("page_settled", "position=$position room=$roomId source=$source")

    fun draggingChanged(dragging: Boolean, touch: String, scroll: String, scrollEnabled: Boolean, mode: String) =
        log("dragging", "on=$dragging touch=$touch scroll=$scroll enabled=$scrollEnabled mode=$mode")

    fun preloadRequested(roomId: String, direction: Int) = log("preload_request", "room=$roomId dir=$direction")

    /**
     * Forwards to reportPreloadSkip, so both names write the same preload_skip line.
     */
    fun preloadSkipped(roomId: String, reason: String) = reportPreloadSkip(roomId, reason)

    // Pager
    fun setKeepVisible(visible: Boolean) = log("keep_covers", "visible=$visible")

    /**
     * index is written as slot= and visible as preview=, so readers of the log must map these keys
     * back to the parameters.
     */
    fun logCoverState(index: Int, roomId: String, visible: Boolean, reason: String) =
        log("cover_state", "slot=$index room=$roomId preview=$visible reason=$reason")

    // Bridge and room coordinator
    fun setFeedVisible(visible: Boolean) = log("feed_visible", "visible=$visible")

    fun traceFeedAccept(event: String, detail: String) = log("feed_accept", "event=$event $detail")

    fun markStart(roomId: String) = log("enter_start", "room=$roomId")

    fun markUpgraded(roomId: String, upgraded: Boolean?) = log("enter_upgraded", "room=$roomId upgraded=$upgraded")

    fun recordEnter(source: String, roomId: String) = log("enter", "source=$source room=$roomId")

    /**
     * Shares the enter event with the overload above; the two differ only in their detail keys.
     */
    fun recordEnter(roomId: String, switchFromPager: Boolean, sessionOnly: Boolean) =
        log("enter", "room=$roomId switch=$switchFromPager sessionOnly=$sessionOnly")

    fun recordEnterDrop(roomId: String, stage: String) = log("enter_drop", "room=$roomId stage=$stage")

    /**
     * Unset fields still print their keys, with -1 for gen and empty text for the strings.
     */
    fun logEvent(
        event: String,
        index: Int,
        roomId: String,
        sessionRoomId: String = "",
        userId: String = "",
        gen: Int = -1,
        feed: String = "",
        detail: String = "",
    ) = log(event, "index=$index room=$roomId session=$sessionRoomId user=$userId gen=$gen feed=$feed $detail")

    fun trace(event: String, roomId: String, detail: String = "") = log(event, "room=$roomId $detail")

    /**
     * code is written as a plain number under code=, and detail follows after a space.
     */
    fun reportFailure(event: String, roomId: String, code: Int, detail: String) = log(event, "room=$roomId code=$code $detail")
}
