package com.zb.live.sdk.feed

import app.bridge.SdkRuntime
import app.feed.FeedContext
import app.feed.FeedRepository
import app.feed.LiveFeedRoom
import app.feed.NativeDiagnostics
import app.feed.RecommendPage
import app.feed.StatusPolicy
import app.live.room.CoordinatorMode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.LiveRuntime

internal class LiveFeedController {

    private suspend fun accessStatusCheck(room: LiveFeedRoom, index: Int, generation: Int) {
        // The token is fetched first; its result and any failure are ignored.
        runCatching { SdkRuntime.tokenProvider().getToken() }
        val result = runCatching { FeedRepository.fetchAccessStatus(room.roomId) }
        result.exceptionOrNull()?.let { LiveRuntime.warn("LiveFeed", "access-status failed room=${room.roomId}: ${it.message}") }
        // Only an explicit false from the access-status fetch continues; true, null, or a failed
        // fetch all return here.
        if (result.getOrNull() != false) return
        // The recheck runs on the main thread because it reads and changes the rooms list, current
        // index and pager callbacks.
        withContext(Dispatchers.Main) { recommendAccess(generation, index, room) }
    }

    private fun recommendAccess(generation: Int, index: Int, room: LiveFeedRoom) {
        // Drops a result that arrived after the feed generation moved on, so a stale check cannot
        // close a room in a newer feed.
        if (generation != currentGeneration()) return
        if (containerModeProvider?.invoke() != CoordinatorMode.FEED) return
        if (getFeedContext() != FeedContext.RECOMMEND) return
        val indexedRoom = rooms.getOrNull(index) ?: return
        // The room must still be centered, hold the same id at that index and still be a preview;
        // otherwise the user has moved or the room has changed.
        if (currentIndex == index && indexedRoom.roomId == room.roomId && indexedRoom.isPreview()) {
            NativeDiagnostics.roomEvent("recommend_access_status", room.roomId, detail = "index=$index")
            // The paused callback fires only when markRoomClosed reports a change, so a repeated
            // check does not notify twice.
            if (markRoomClosed(room.roomId)) {
                onPreviewPausedChanged?.invoke(rooms[index], index)
            }
        }
    }

    private suspend fun roomRequest(): PurchasedRoomLookupRequest? {
        val context = getFeedContext()
        // Returns null when the context has no paging, no pages remain or a load is running, so
        // only one page load is ever in flight.
        if (!context.isPageable() || !hasMoreRooms() || isLoadingMore()) return null
        setLoadingMore(true)
        // The request records the card sequence as its generation and asks for the page after the
        // last one loaded.
        return PurchasedRoomLookupRequest(context, cardSeq.get(), page() + 1, poolToken())
    }

    private suspend fun fetchResult(request: PurchasedRoomLookupRequest): RecommendPage? {
        val result = runCatching {
            when (request.context) {
                // Recommend loads 15 rooms per page and passes the pool token on; the other feeds
                // load 20 and take no token.
                FeedContext.RECOMMEND -> FeedRepository.loadRecommend(request.page, 15, request.poolToken)
                FeedContext.DISCOVER_FEED -> FeedRepository.loadDiscoverFeed(request.page, 20)
                FeedContext.FOLLOW_RECOMMEND -> FeedRepository.loadFollowRecommend(request.page, 20)
                FeedContext.FOLLOWING -> FeedRepository.loadFollowing(request.page, 20)
                else -> null
            }
        }
        // Cancellation is rethrown so the coroutine still stops; any other failure becomes a null
        // page.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        return result.getOrNull()
    }

    private suspend fun foundRoom(request: PurchasedRoomLookupRequest, fetched: RecommendPage?, context: FeedContext, roomId: String): LiveFeedRoom? {
        // A page from an old generation or context is dropped without clearing the loading flag
        // that belongs to the newer request.
        if (!isCurrentGeneration(request.generation, request.context)) return null
        // The flag is cleared before the null check so a failed load does not block later loads.
        setLoadingMore(false)
        val page = fetched ?: return null
        if (request.context == FeedContext.RECOMMEND) {
            setPoolToken(page.poolToken)
        }
        setPage(page.page)
        setHasMore(page.hasMore)
        if (page.rooms.isNotEmpty()) {
            appendRooms(page.rooms)
        }
        // Returns null when the wanted room is not on the new page either; the index changes only
        // when it is found.
        val newIndex = rooms.indexOfFirst { it.roomId == roomId }
        if (newIndex < 0) return null
        setCurrentIndex(newIndex, context)
        return rooms[newIndex]
    }

    private inner class RoomFlagStore : (String, Boolean) -> Unit {
        override fun invoke(roomId: String, flag: Boolean) {
            purchasedRooms.put(roomId, flag)
            pager.refresh()
        }
    }

    private inner class RoomPendingLookup : (String) -> Boolean? {
        override fun invoke(roomId: String): Boolean? = roomLiveAccessStates[roomId]
    }

    private inner class RoomFlagLookup : (String) -> Boolean? {
        override fun invoke(roomId: String): Boolean? = purchasedRooms[roomId]
    }

    private inner class PrimaryViewRoomCheck : (String) -> Boolean {
        override fun invoke(roomId: String): Boolean {
            val targetView = pager.getVideoView(1)
            return targetView != null && player.attachVideo(roomId, targetView)
        }
    }

    private inner class RoomViewAttachedCheck : (String) -> Boolean {
        override fun invoke(roomId: String): Boolean {
            val targetView = pager.findVideoView(roomId)
            return targetView != null && player.attachSecondary(roomId, targetView)
        }
    }

    private inner class IsFlagSetSupplier : () -> Boolean {
        override fun invoke(): Boolean {
            return isAccessGranted()
        }
    }

    private data class PurchasedRoomLookupRequest(val context: FeedContext, val generation: Int, val page: Int, val poolToken: String?)

    private inner class RoomSelectionReporter : (String, Int) -> Unit {
        override fun invoke(roomId: String, index: Int) {
            // Reports currentIndex, not the index passed in, so diagnostics show the controller's
            // own position.
            NativeDiagnostics.roomSelected(roomId, currentIndex)
            setRoom(roomId)
        }
    }

    private inner class FirstAudioReporter : (String, Int) -> Unit {
        override fun invoke(roomId: String, index: Int) {
            // Ignores first audio from rooms that are no longer centered, such as preloaded
            // neighbours.
            if (currentRoom()?.roomId == roomId) {
                NativeDiagnostics.report("ex_first_audio", position = currentIndex, audioKey = roomId, auth = SdkRuntime.authManager().accountId() ?: "", cardSeq = player.getCardSeq(roomId), pageNo = player.getPage(roomId), status = "audio_before_or_with_video")
                onFirstAudio(roomId)
                pager.refresh()
            }
        }
    }

    private inner class PagerEventListener : LiveFeedPager.PagerListener {
        override fun onPageScrolled(position: Int, offset: Float, direction: Int, phase: String) {
            onPageScroll?.invoke(position, offset, direction, phase)
        }

        override fun onPageSelected(position: Int, room: LiveFeedRoom) {
            NativeDiagnostics.markSettle("pager_settle")
            NativeDiagnostics.pageSettled(position, room.roomId, "pager")
            settleRoom(position, room)
        }

        override fun onDraggingChanged(dragging: Boolean) {
            setScrollEnabled(dragging)
            if (dragging) {
                clearPendingPreload()
            }
            val mode = containerModeProvider?.invoke()
            NativeDiagnostics.draggingChanged(dragging, pager.touchState(), pager.scrollState(), pager.scrollEnabled, mode?.name ?: "-")
            onNativeRoomSettled?.invoke(dragging)
        }

        override fun onPreload(room: LiveFeedRoom, direction: Int) {
            NativeDiagnostics.preloadRequested(room.roomId, direction)
            if (isAccessGranted()) {
                roomLiveAccessStates.remove(room.roomId)
                pager.refresh()
            }
            if (StatusPolicy.isPaid(room.liveKind)) {
                purchasedRooms.remove(room.roomId)
                pager.refresh()
            }
            // Only a directional drag toward a live room preloads, and only when a center room
            // exists.
            if (direction == 0 || currentIndex < 0 || !room.isLive) return
            val centerRoomId = currentRoom()?.roomId
            // Skips the preload while the center room has preloading suspended, so a second stream
            // is not started.
            if (centerRoomId != null && centerRoomId != room.roomId && player.isPreloadSuspended(centerRoomId)) {
                NativeDiagnostics.preloadSkipped(room.roomId, "protect_wait_dual")
                LiveRuntime.info("LiveFeed", "drag_preload_skip reason=protect_wait_dual center=$centerRoomId wanted=${room.roomId} dir=$direction")
                return
            }
            // View 2 is used for a forward drag and view 0 for a backward one; view 1 is the
            // primary view.
            val targetView = if (direction > 0) pager.getVideoView(2) else pager.getVideoView(0)
            player.preload(room, targetView, "drag_dir_$direction")
            LiveRuntime.info("LiveFeed", "drag preload dir=$direction room=${room.roomId}")
        }

        override fun onDragReset() {
            cancelPreloadJob()
        }

        override fun onRoomTap(room: LiveFeedRoom) {
            if (containerModeProvider?.invoke() != CoordinatorMode.ROOM) {
                onRoomClicked?.invoke(room)
            }
        }
    }
}
