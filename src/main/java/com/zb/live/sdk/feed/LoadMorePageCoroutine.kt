package com.zb.live.sdk.feed

import app.feed.FeedContext

class LoadMorePageCoroutine(private val controller: LiveFeedController, private val generation: Int, private val context: FeedContext) {
  suspend fun run() {
    // Failure path: only the current generation and context may reset the loading flag.
    if (controller.callIsCurrentGeneration(generation, context)) {
      controller.isLoadingMore = false
    }
  }
}
