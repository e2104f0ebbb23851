package app.live.room

import app.bridge.SdkRuntime
import app.feed.LiveFeedRoom

private suspend fun LiveRoomCoordinator.enterRoomClaimedUpgrade(
    target: LiveFeedRoom,
    requestBlocked: Boolean,
    session: LiveEnterSession,
): Boolean {
    // A pending session for a room the RTC channel is not on is removed before upgrading.
    if (SdkRuntime.requireRtc().currentChannel() != target.roomId &&
        player().isSessionPending(target)
    ) {
        player().removeRoom(target)
    }
    // RTC and pending state are read again after the removal above, so the overlay decision sees
    // the updated values.
    return player().upgradeSession(
        currentSession = session,
        force = shouldShowOverlay(
            targetAudioBlocked = requestBlocked,
            targetRoomId = target.roomId,
            currentChannelId = SdkRuntime.requireRtc().currentChannel(),
            isAudioActive = SdkRuntime.requireRtc().isAudioActive(),
            pending = player().isSessionPending(target),
            playing = feed().isRoomPlaying(target),
        ),
    )
}
