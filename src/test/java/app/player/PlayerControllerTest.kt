/*
 * Follows one feed room through PlayerController over a LivePage. preload prepares a preview on
 * the view, and promote makes the room the page's current one with its session pending. Once the
 * looper runs, the room is the ready primary, can no longer be switched to, and the page stays in
 * preview RTC mode.
 */
package app.player

import android.os.Looper
import android.view.TextureView
import app.feed.LiveFeedRoom
import app.live.page.LivePage
import app.rtc.RtcEngineKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerControllerTest {
    @Test
    fun promotedPreviewBecomesPrimaryRoom() {
        val app = RuntimeEnvironment.getApplication()
        val page = LivePage(app, RtcEngineKind.DEFAULT)
        val player = PlayerController(page)
        val room = LiveFeedRoom("r2", "t", "", "host", "", 9, "ch2", "tok2", 3, 0, 0, true, 0, "", 0)
        val view = TextureView(app)
        // After preload the room can be switched to, but the player is not yet in it.
        player.preload(room, view, "idle_next")
        assertTrue(player.canSwitchTo(room))
        assertFalse(player.isInRoom(room))
        player.promote(room, view)
        assertEquals("r2", page.currentRoomId())
        assertTrue(player.isSessionPending(room))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.isPrimaryReady(room))
        assertFalse(player.canSwitchTo(room))
        assertEquals("preview", page.currentRtcMode())
    }
}
