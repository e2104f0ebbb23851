package com.zb.live.sdk.feed

import android.view.TextureView
import app.feed.LiveFeedRoom
import app.feed.canJoinRtc
import app.live.room.CoordinatorMode
import app.player.PlayerController

/**
 * Puts the settled room on the pager's centre video view: a neighbour already preloaded on its
 * own slot is promoted (its session starts at once), any other joinable room is prepared there
 * for the controller's video job to join.
 */
internal class RoomFeedSettler(private val player: PlayerController) {
    data class Result(val roomId: String, val primaryReady: Boolean = false, val promoted: Boolean = false) {
        fun isPrimaryReady(): Boolean = primaryReady

        fun isPromoted(): Boolean = promoted
    }

    /** The same in feed and room [mode]: the coordinator upgrades the session the feed started. */
    fun settle(room: LiveFeedRoom, view: TextureView, mode: CoordinatorMode): Result {
        // A room that cannot join RTC leaves the player untouched and gets a result with both
        // flags false.
        if (!room.canJoinRtc) return Result(room.roomId)
        // Asked before anything changes, so promoted reports which of the two paths ran.
        val promoted = player.canSwitchTo(room)
        if (promoted) player.promote(room, view) else player.prepareRoom(room, view)
        // Readiness is read after promote or prepare, so it reflects the state they left.
        return Result(room.roomId, player.isPrimaryReady(room), promoted)
    }
}
