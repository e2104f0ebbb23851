package app.live.room

import app.feed.FeedContext
import app.feed.LiveFeedRoom
import app.bridge.SdkRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stale calls are dropped when gen no longer matches the coordinator generation, checked after all
 * lookups finish.
 */
private suspend fun LiveRoomCoordinator.enterRoomByIdSuspend(
    rid: String,
    ticket: SdkRuntime.ImRoomIntentTicket?,
    pool: List<LiveFeedRoom>?,
    lookupPages: Int,
    ctx: FeedContext?,
    gen: Int,
    searchCurrentPool: Boolean,
    poolOffset: Int,
    isSwitch: Boolean,
) {
    // An empty pool is treated like no pool, so it is never loaded.
    val p = pool?.takeIf { it.isNotEmpty() }
    var found = if (searchCurrentPool) feed().lookupRoom(rid, lookupPages, ctx) else null
    val usedCurrentPool = found != null
    // The supplied pool is loaded only when the current pool missed and a context exists.
    if (found == null && ctx != null && p != null) {
        withContext(Dispatchers.Main) {
            enterRoomByIdPoolSuspend(p, rid, ctx, poolOffset, isSwitch)
        }
        found = feed().findRoomById(rid)
    }
    // Falls back to a bare room carrying just the id, so entry always proceeds with some target.
    val target = found ?: feed().findRoomById(rid) ?: LiveFeedRoom(roomId = rid)

    if (gen != generation.get()) return

    // A supplied ticket wins; otherwise one is built for this room id.
    val active = ticket ?: SdkRuntime.buildImRoomIntentTicket(rid)
    val preserve = mode == CoordinatorMode.ROOM
    feed().logEvent(
        "pool_enter_by_id",
        rid,
        message = "ctx=${ctx?.key.orEmpty()} pool=${pool?.size ?: 0} usedCurrentPool=$usedCurrentPool " +
            "lookupPages=$lookupPages mode=$mode isSwitch=$preserve settled=${feed().isRoomPlayingPreview(target)}",
    )
    Logger.log(
        "LiveRoomCoord",
        "enterRoomById roomId=$rid mode=$mode pool=${pool?.size} usedCurrentPool=$usedCurrentPool " +
            "settled=${feed().isRoomPlayingPreview(target)}",
    )
    // The room counts as already live if RTC sits on this channel with audio active, the player
    // holds it, or the feed shows it playing.
    val channelReady = SdkRuntime.requireRtc().currentChannel() == rid && SdkRuntime.requireRtc().isAudioActive()
    val accessPresent = player().isActiveRoom(target.roomId)
    applyRoomFrom(target, preserve, channelReady || accessPresent || feed().isRoomPlaying(target), active)
}
