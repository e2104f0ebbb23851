package app.live.room

import app.feed.LiveFeedRoom
import app.feed.RoomEventTracker
import app.live.room.LiveRoomCoordinator

/**
 * Only records whether a next room exists at offset 1; it never moves the feed.
 */
private suspend fun LiveRoomCoordinator.enterRoomClaimedKick(room: LiveFeedRoom, reason: Int) {
    val next = feed().findRoomAtOffset(1)
    if (next != null) {
        RoomEventTracker.track("kick_skip_next", room.roomId, reason, "next=${next.roomId}")
    } else {
        RoomEventTracker.track("kick_stay_last", room.roomId, reason, "next=")
    }
}
