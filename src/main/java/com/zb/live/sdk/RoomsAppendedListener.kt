package com.zb.live.sdk

import com.zb.live.sdk.feed.LiveFeedController
import app.feed.LiveFeedRoom
import app.feed.NativeDiagnostics
import app.feed.toMap

/**
 * 分页追加房间监听器。
 *
 * 记录诊断信息,并向 H5 发送 `live_feed_rooms_appended` 事件,携带房间、分页信息与 `feedNavContext`。
 */
internal fun RoomsAppendedListener(controller: LiveFeedController, fragment: LiveContainerFragment) =
    { rooms: List<LiveFeedRoom>, totalSize: Int, hasMore: Boolean, page: Int ->
        val feedNavContext = controller.feedContext.navContext()
        NativeDiagnostics.record(
            "rooms_appended",
            "ctx=$feedNavContext count=${rooms.size} total=$totalSize page=$page",
        )
        fragment.bridge.emitEvent(
            "live_feed_rooms_appended",
            mapOf(
                "rooms" to rooms.map { it.toMap() },
                "totalSize" to totalSize,
                "hasMore" to hasMore,
                "page" to page,
                "feedNavContext" to feedNavContext,
            ),
        )
        Unit
    }
