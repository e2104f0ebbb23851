package app.live.room

import app.feed.FeedContext
import app.feed.LiveFeedRoom

/**
 * Shows the pager before loading the pool so the room list has somewhere to render.
 */
internal suspend fun LiveRoomCoordinator.enterRoomByIdPoolSuspend(
    p: List<LiveFeedRoom>,
    rid: String,
    ctx: FeedContext,
    poolOffset: Int,
    isSwitch: Boolean,
) {
    feed().showPager()
    feed().applyRoomPool(p, rid, ctx, force = false, poolOffset, isSwitch)
}
