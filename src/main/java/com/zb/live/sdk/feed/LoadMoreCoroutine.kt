package com.zb.live.sdk.feed

import app.bridge.SdkRuntime
import app.feed.FeedContext
import app.feed.FeedRepository
import app.feed.RecommendPage
import app.feed.RoomFilter
import logging.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadMoreCoroutine(private val controller: LiveFeedController, private val startPage: Int, private val startPoolToken: String, private val generation: Int, private val context: FeedContext, private val knownRoomIds: Set<String>) {
  suspend fun run() {
    // A failed token refresh is ignored; the page request still runs.
    runCatching { SdkRuntime.requireAuth().ensureValidAccessToken() }
    var accepted: RecommendPage? = null
    var page = startPage
    var poolToken = startPoolToken
    var attempt = 0

    // Loops until a page is accepted; each pass rechecks the generation so a superseded load stops
    // before the next fetch.
    while (accepted == null) {
      if (!controller.callIsCurrentGeneration(generation, context)) {
        return
      }

      val pageResult = runCatching {
        when (context) {
          FeedContext.RECOMMEND ->
            FeedRepository.fetchRecommend(
              pageIndex = page,
              pageSize = 15,
              poolToken = poolToken,
            )

          FeedContext.DISCOVER_FEED ->
            FeedRepository.fetchDiscoverFeed(
              pageIndex = page,
              pageSize = 20,
            )

          FeedContext.FOLLOW_RECOMMEND ->
            FeedRepository.fetchFollowRecommend(
              pageIndex = page,
              pageSize = 20,
            )

          FeedContext.FOLLOWING ->
            FeedRepository.fetchFollowing(
              pageIndex = page,
              pageSize = 20,
            )

          else -> return
        }
      }

      pageResult.onSuccess { result ->
        val filteredRooms = RoomFilter.filterNewRooms(
          candidates = result.rooms,
          roomsInList = knownRoomIds,
        )
        // Counts only successful fetches; RoomFilter.shouldRetry uses it to cap the number of
        // refetches.
        attempt++
        if (RoomFilter.shouldRetry(filteredRooms.size, result.hasMore, attempt)) {
          // Skips past a page whose rooms were all duplicates, e.g. page 3 filtered to nothing
          // leads to fetching page 4.
          page = result.page + 1
          poolToken = result.poolToken
        } else {
          accepted = result.copy(rooms = filteredRooms)
        }
      }.onFailure { throwable ->
        if (throwable is CancellationException) {
          // Cancellation is rethrown so the coroutine stops instead of being treated as a fetch
          // failure.
          throw throwable
        }
        // Controller state is changed only on the main dispatcher.
        withContext(Dispatchers.Main) {
          LoadMorePageCoroutine(controller, generation, context).run()
        }
        Logger.v("LiveFeed", "loadMore failed context=$context page=$page")
        return
      }
    }

    withContext(Dispatchers.Main) {
      // accepted is set whenever the loop exits normally, so the check never fails here.
      LoadMoreResultCoroutine(controller, generation, context, checkNotNull(accepted)).run()
    }
  }
}
