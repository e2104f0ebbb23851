package com.zb.live.sdk.feed

class PoolRoomResultCoroutine(private val controller: LiveFeedController, private val request: LiveFeedController.PurchasedRoomLookupRequest) {
  suspend fun run() {
    // A result from a superseded generation or another context must not clear the loading flag of
    // the current request.
    if (controller.callIsCurrentGeneration(request.generation, request.context)) {
      controller.isLoadingMore = false
    }
  }
}
