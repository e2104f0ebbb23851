package app.live.room

import app.bridge.SdkRuntime
import app.live.room.LiveAccessState
import app.live.room.LiveRoomCoordinator

/**
 * Audio and video are muted exactly when the final access decision denies entry; the feed learns
 * the mode before RTC changes.
 */
private suspend fun LiveRoomCoordinator.applyMediaGateContinuation(
    state: LiveAccessState,
    roomId: String,
) {
    val blocked = !state.finalAllowed
    feed().updateAccessMode(state.mode, state.allowJoin)
    SdkRuntime.requireRtc().applyRtcAudio(blocked, roomId)
    SdkRuntime.requireRtc().applyRtcVideo(blocked, roomId)
    feed().updateRoomLiveAccess(roomId, state.finalAllowed)
}
