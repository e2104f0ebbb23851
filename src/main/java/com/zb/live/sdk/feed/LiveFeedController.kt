package com.zb.live.sdk.feed

import android.view.TextureView
import app.bridge.SdkRuntime
import app.feed.CoverImageCache
import app.feed.FeedContext
import app.feed.FeedRepository
import app.feed.LiveFeedRoom
import app.feed.NativeDiagnostics
import feeddata.shouldReload
import logging.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class LiveFeedController {
    private suspend fun prefetchNeighbors(covers: List<String>, index: Int) {
        CoverImageCache.prefetch(covers)
        Logger.d("LiveFeed", "prefetch covers around index=$index count=${covers.size}")
    }

    private suspend fun refreshRecommend(initial: Boolean, callGeneration: Int) {
        // Refresh the access token up front; the outcome is ignored.
        runCatching { SdkRuntime.requireAuth().ensureValidAccessToken() }
        val page = runCatching {
            FeedRepository.fetchRecommend(
                page = 1,
                size = 15,
                poolToken = "",
            )
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            Logger.e("LiveFeed", "recommend refresh failed initial=$initial; keep current feed", throwable)
            withContext(Dispatchers.Main) {
                // A newer refresh or a context switch away from RECOMMEND makes this result stale,
                // so it must not touch the feed.
                if (!callIsCurrentGeneration(callGeneration, FeedContext.RECOMMEND)) return@withContext
                if (!initial) {
                    setPreviewActive(false)
                    onPreviewPausedChanged?.invoke(false)
                }
                onLoadingChanged?.invoke(initial)
            }
            return
        }
        withContext(Dispatchers.Main) {
            if (!callIsCurrentGeneration(callGeneration, FeedContext.RECOMMEND)) return@withContext
            if (!initial) {
                setPreviewActive(false)
                onPreviewPausedChanged?.invoke(false)
            }
            setPoolToken(page.poolToken)
            setPage(page.page)
            setHasMore(page.hasMore)
            if (page.rooms.isNotEmpty()) {
                val targetIndex = callFindRoomIndexInList(page.rooms)
                callSetRooms(page.rooms, targetIndex)
                onRoomsLoaded?.invoke(page.rooms, page.hasMore, this@LiveFeedController.page)
                // The index is cleared before settling so the target room is handled as a new
                // selection, even when it sits at the same index as before.
                setCurrentIndex(-1)
                val room = page.rooms[targetIndex]
                callSettleRoom(targetIndex, room = room, startPlayback = true)
            } else {
                setRooms(page.rooms)
                onRoomsLoaded?.invoke(page.rooms, page.hasMore, this@LiveFeedController.page)
                setCurrentIndex(-1)
                // An empty page leaves no room to play, so the player is stopped instead of
                // showing the old stream.
                player.stop()
                Logger.w("LiveFeed", "recommend empty")
            }
        }
    }

    private suspend fun scheduleDualPromoteFallback(room: LiveFeedRoom, target: TextureView) {
        delay(DUAL_PROMOTE_FALLBACK_DELAY_MS)
        withContext(Dispatchers.Main) {
            // The fallback applies only if the same room is still visible after the delay;
            // otherwise the promote is dropped.
            if (visibleRoom?.roomId != room.roomId) return@withContext
            player.promote(room, target)
            markPromoted(room.roomId)
        }
    }

    private suspend fun scheduleIdlePreload(
        targetIndex: Int,
        preloadDelayMs: Long,
        token: Int,
        candidates: List<Triple<LiveFeedRoom, Int, String>>,
    ) {
        if (preloadDelayMs > 0) {
            delay(preloadDelayMs)
        }
        // Checked before and after switching to Main, since the pause, the centered room or the
        // controller token can change while the delay runs or the dispatch waits.
        if (!shouldReload(preloadSuspended, targetIndex, centerRoomIndex, token == controllerToken)) {
            return
        }

        withContext(Dispatchers.Main) {
            if (!shouldReload(preloadSuspended, targetIndex, centerRoomIndex, token == controllerToken)) {
                return@withContext
            }
            val centerRoomId = rooms.getOrNull(targetIndex)?.roomId
            // The centered room is still waiting on its dual player, so idle preloads are held
            // back for it.
            if (centerRoomId != null && player.isWaitingDual(centerRoomId)) {
                NativeDiagnostics.reportPreloadSkip(centerRoomId, "idle_protect_wait_dual")
                return@withContext
            }
            candidates.forEach { (room, index, source) ->
                if (preloadSuspended || token != controllerToken) return@withContext
                val target = pager.textureViewAt(index)
                if (target == null) {
                    NativeDiagnostics.reportPreloadSkip(room.roomId, "idle_no_texture")
                    // A slot without a texture skips only this candidate; the others still
                    // preload.
                    return@forEach
                }
                player.preload(room, target, source)
                Logger.d("LiveFeed", "idle preload room=${room.roomId} slot=$index source=$source")
            }
        }
    }

    private fun setKeepCoversVisible(value: Boolean) {
        setCoversVisible(value)
    }

    companion object {
        private const val DUAL_PROMOTE_FALLBACK_DELAY_MS = 1500L
    }
}
