package app.live.room

import app.bridge.SdkRuntime
import app.bridge.SdkRuntime.ImRoomIntentTicket
import app.feed.NativeDiagnostics
import app.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class LiveRoomCoordinator {

    suspend fun runRtcAndImParallel(
        coordinator: LiveRoomCoordinator,
        session: LiveEnterSession,
        enterFrom: Int,
        fromRoomId: String,
        ticket: ImRoomIntentTicket,
        upgrade: suspend () -> Boolean
    ): Boolean? {
        NativeDiagnostics.markStart(session.roomId)
        // The scope waits only for the upgrade; the IM join is launched in the SDK scope, so it
        // keeps running after this returns or is cancelled.
        return kotlinx.coroutines.coroutineScope {
            // The IM join runs in the SDK scope; only the upgrade is awaited here
            SdkRuntime.sdkScope.launch(Dispatchers.IO) {
                try {
                    joinImFrom(coordinator, session, enterFrom, fromRoomId, ticket)
                } catch (error: Throwable) {
                    Logger.error("LiveRoomCoord", "joinIm failed room=${session.roomId}", error)
                }
            }
            val upgraded = async(Dispatchers.Default) {
                upgrade()
            }.await()
            NativeDiagnostics.markUpgraded(session.roomId, upgraded)
            // Entry may have been superseded while the upgrade ran, so a stale result is reported
            // as null rather than false.
            if (!checkCurrentEnterFrom(coordinator, enterFrom, fromRoomId)) {
                logStaleEnterFrom(coordinator, enterFrom, fromRoomId, "after_upgrade")
                return@coroutineScope null
            }
            upgraded
        }
    }

    fun setEntitlementLoading(coordinator: LiveRoomCoordinator, loading: Boolean, roomId: String, access: String) {
        // Only a start of loading is dropped when the room is no longer current; clearing always
        // goes through.
        if (loading && (getModeFrom(coordinator) != CoordinatorMode.ROOM || coordinator.snapshotState().liveAccess != roomId)) {
            return
        }
        getFeedFrom(coordinator).setEntitlementLoading(roomId, access, loading)
    }
}
