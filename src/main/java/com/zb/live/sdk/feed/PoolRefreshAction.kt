package com.zb.live.sdk.feed

class PoolRefreshAction(private val controller: LiveFeedController, private val index: Int) : () -> Unit {
  override fun invoke() {
    // The second argument is passed as true on every call.
    controller.callSelectIndex(index, true)
  }
}
