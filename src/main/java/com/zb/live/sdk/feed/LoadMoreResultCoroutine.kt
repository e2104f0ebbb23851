package com.zb.live.sdk.feed

import app.feed.FeedContext
import app.feed.RecommendPage

class LoadMoreResultCoroutine(private val controller: LiveFeedController, private val generation: Int, private val context: FeedContext, private val result: RecommendPage) {
  suspend fun run() {
    // Stale results are dropped whole, leaving page, token and list untouched.
    if (!controller.callIsCurrentGeneration(generation, context)) return
    controller.isLoadingMore = false
    // Only the recommend feed carries a pool token; other contexts keep the stored value.
    if (context == FeedContext.RECOMMEND) {
      controller.poolToken = result.poolToken
    }
    controller.page = result.page
    controller.hasMore = result.hasMore
    // An empty filtered page still advances page and hasMore but appends nothing.
    if (result.rooms.isNotEmpty()) {
      controller.callAppendRooms(result.rooms)
    }
  }
}
