package app.live.room

import app.feed.LiveFeedRoom
import app.feed.RoomEventTracker

private suspend fun LiveRoomCoordinator.enterRoomClaimedStop(room: LiveFeedRoom, reason: Int) {
    RoomEventTracker.track("rtc_stop", room.roomId, reason)
    player().stopPlayback()
    player().release()
    // Only reason 6002 marks the room closed in the feed.
    if (reason == 6002) {
        feed().markRoomClosed(room.roomId)
    }

    val sticky = feed().currentRoomFrom()
    // Refocuses only when the feed's current room differs, then always re-enables scrolling.
    if (sticky?.roomId != room.roomId) {
        feed().focusRoom(room.roomId)
    }
    feed().setScrollEnabled(true)
}
