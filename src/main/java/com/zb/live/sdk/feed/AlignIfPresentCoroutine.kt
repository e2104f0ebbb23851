package com.zb.live.sdk.feed

import app.feed.FeedContext
import app.feed.LiveFeedRoom

class AlignIfPresentCoroutine(private val controller: LiveFeedController, private val context: FeedContext, private val roomId: String) {
  suspend fun run(): LiveFeedRoom? {
    // Matches by room id, so the index is looked up fresh rather than held across suspension.
    val index = controller.rooms.indexOfFirst { it.roomId == roomId }
    // Returns null when the room is no longer in the list, and nothing is notified.
    if (index < 0) return null
    controller.callOnRoomPurchased(index, context)
    return controller.rooms[index]
  }
}
