package app.live.room

import app.feed.LiveFeedRoom

/**
 * Removes the room only when nothing is using it and the player allows pruning.
 */
private suspend fun LiveRoomCoordinator.enterRoomClaimedPrune(
    room: LiveFeedRoom,
) {
    if (!player().isInRoom(room) &&
        !feed().isRoomPlayingPreview(room) &&
        player().canPrune(room)
    ) {
        player().removeRoom(room)
    }
}
