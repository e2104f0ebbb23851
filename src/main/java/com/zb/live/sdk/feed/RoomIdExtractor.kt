package com.zb.live.sdk.feed

import app.feed.LiveFeedRoom

object RoomIdExtractor : (LiveFeedRoom) -> String {
  /**
   * Maps a room to its id for id-based comparisons.
   */
  override fun invoke(it: LiveFeedRoom): String = it.roomId
}
