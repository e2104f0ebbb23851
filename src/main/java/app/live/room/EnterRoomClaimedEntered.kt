package app.live.room

import app.bridge.SdkRuntime
import app.feed.LiveFeedRoom

private suspend fun LiveRoomCoordinator.enterRoomClaimedEntered(
    target: LiveFeedRoom,
): LiveEnterSession {
    // Token refresh failure is swallowed here; the wrapped Result is discarded.
    try {
        SdkRuntime.requireAuth().ensureValidAccessToken()
        Result.success(Unit)
    } catch (t: Throwable) {
        Result.failure(t)
    }
    val session = fetchRoomSessionFrom(target)
    // A null session becomes an IllegalStateException for the caller.
    return session ?: throw IllegalStateException("enter room failed")
}
