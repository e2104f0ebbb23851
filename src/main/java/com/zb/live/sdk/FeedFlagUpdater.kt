package com.zb.live.sdk

import com.zb.live.sdk.feed.LiveFeedController

/**
 * 把布尔标志转交给 [LiveFeedController.applyCoverFlags]。
 */
internal fun FeedFlagUpdater(controller: LiveFeedController) = { flag: Boolean -> controller.applyCoverFlags(flag) }
