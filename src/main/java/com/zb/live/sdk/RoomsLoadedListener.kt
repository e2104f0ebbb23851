package com.zb.live.sdk

import com.zb.live.sdk.feed.LiveFeedController
import app.feed.LiveFeedRoom
import app.feed.NativeDiagnostics
import app.feed.toMap

/**
 * 首屏房间加载监听器。
 *
 * 记录诊断信息,把事件缓存到 [LiveContainerFragment.latestRecommendLoadEvent],
 * 并向 H5 发送 `live_feed_rooms_loaded` 事件,携带 `feedNavContext`。
 */
internal fun RoomsLoadedListener(controller: LiveFeedController, fragment: LiveContainerFragment) =
    { rooms: List<LiveFeedRoom>, hasMore: Boolean, page: Int ->
        NativeDiagnostics.record(
            "rooms_loaded",
            "count=${rooms.size} page=$page hasMore=$hasMore",
        )
        val eventData = mapOf(
            "rooms" to rooms.map { it.toMap() },
            "hasMore" to hasMore,
            "page" to page,
            "feedNavContext" to controller.feedContext.navContext(),
        )
        // 缓存最近一次推荐加载事件
        fragment.latestRecommendLoadEvent = "live_feed_rooms_loaded" to eventData
        fragment.bridge.emitEvent("live_feed_rooms_loaded", eventData)
        Unit
    }
