package app.feed

// Kotlin forms of the Java data classes' constructor defaults, copy and derived values.

fun LiveFeedRoom(roomId: String) = LiveFeedRoom(roomId, "", "", "", "", 0, "", "", 0, 0L, 0L, true, 0, "", 0)

/**
 * Only isLive can change; every other field is carried over unchanged.
 */
fun LiveFeedRoom.copy(isLive: Boolean = this.isLive): LiveFeedRoom =
    copy(roomId, title, coverUrl, hostName, hostAvatar, hostUid, rtcChannel, rtcToken, rtcUid, heat, onlineCount, isLive, ticketShowStatus, liveKind, showStatus)

/**
 * Only the room list can change; token, page and hasMore are kept.
 */
fun RecommendPage.copy(rooms: List<LiveFeedRoom> = this.rooms): RecommendPage = copy(rooms, poolToken, page, hasMore)

fun LiveFeedRoom.toMap(): Map<String, Any> = LiveFeedRoomMapKt.toMap(this)

val LiveFeedRoom.canJoinRtc: Boolean get() = canJoinRtc()

/** A room still shown as a live preview, i.e. not marked closed. */
fun LiveFeedRoom.isPreview(): Boolean = isLive

/** The RTC room to join and the host's stream in it. */
fun LiveFeedRoom.rtcRoomId(): String = rtcChannel

/**
 * This is hostUid as decimal text; for example, 1024 gives "1024".
 */
val LiveFeedRoom.streamId: String get() = hostUid.toString()
