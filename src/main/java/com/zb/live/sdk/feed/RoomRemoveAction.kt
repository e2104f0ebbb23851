package com.zb.live.sdk.feed

import app.feed.LiveFeedRoom

class RoomRemoveAction(private val controller: LiveFeedController, private val room: LiveFeedRoom) : () -> Unit {
  override fun invoke() {
    // Settles the room captured when this action was created.
    controller.callSettleRoom(room)
  }
}
