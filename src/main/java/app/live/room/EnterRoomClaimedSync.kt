package app.live.room

import app.feed.LiveFeedRoom

/**
 * Brings feed playback state in line with the given room.
 */
private suspend fun LiveRoomCoordinator.enterRoomClaimedSync(
    room: LiveFeedRoom,
) {
    feed().syncRoomPlayback(room)
}
