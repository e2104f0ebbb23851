/*
 * Tests LivePage, which joins RTC rooms on an engine and tells its listeners only after the engine
 * answers on the main looper. The init block binds both listeners, so states and audio collect
 * every player state and first audio callback, and idle() runs the queued engine callbacks. The
 * tests also check that callbacks from a stopped session are dropped, that ticket and access masks
 * follow whichever TextureView is bound, and that stopSession leaves the channel.
 */
package app.live.page

import android.os.Looper
import android.view.TextureView
import app.rtc.RtcEngineKind
import app.rtc.RtcTextureEffects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LivePageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val page = LivePage(app, RtcEngineKind.DEFAULT)
    private val states = mutableListOf<Pair<String, Boolean>>()
    private val audio = mutableListOf<Pair<String, Int>>()

    init {
        page.setPlayerStateListener { roomId, playing -> states += roomId to playing }
        page.setFirstAudioListener { roomId, userId -> audio += roomId to userId }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun joinReachesListenersOnceEngineReports() {
        page.bindVideoView(TextureView(app))
        // The last argument, 42, comes back as the user id in the first audio callback. Until the
        // looper runs, nothing is reported and the stream counts as pending.
        page.joinRoom("r1", "ch1", "tok", "app", 7, 42)
        assertTrue(states.isEmpty())
        assertTrue(page.isStreamPending("r1"))
        idle()
        assertEquals(listOf("r1" to true), states)
        assertEquals(listOf("r1" to 42), audio)
        assertTrue(page.isJoined())
        assertTrue(page.isAudioActive())
        assertEquals("tok", page.currentRtcToken())
    }

    @Test
    fun callbackFromReplacedSessionIsDropped() {
        page.bindVideoView(TextureView(app))
        page.joinRoom("r1", "ch1", "tok", "app", 7, 42)
        // stopSession itself reports r1 as not playing; that is the false entry expected below,
        // ahead of the second session's true.
        page.stopSession()
        page.joinRoom("r1", "ch1", "tok2", "app", 7, 42)
        idle()
        // The first session's callbacks arrive too, but only the second session's reach listeners.
        assertEquals(listOf("r1" to false, "r1" to true), states)
        assertEquals(listOf("r1" to 42), audio)
    }

    @Test
    fun ticketAndAccessMasksApplyToAndClearFromBoundView() {
        val first = TextureView(app)
        val second = TextureView(app)
        page.joinRoom("r1", "ch1", "tok", "app", 7, 42)
        page.bindVideoView(first)
        // Blur follows the ticket mask and dim follows the access mask, both held in
        // RtcTextureEffects.effectsByView keyed by view.
        page.setTicketVideoMask(true, "r1")
        assertTrue(RtcTextureEffects.effectsByView[first]!!.blurEnabled)
        page.setAppAccessVideoMask(true, "r1")
        assertTrue(RtcTextureEffects.effectsByView[first]!!.dimEnabled)
        // Binding a new view moves the active effect onto it and drops the old view's entry.
        // Clearing both masks then drops the new view's entry too.
        page.bindVideoView(second)
        assertNull(RtcTextureEffects.effectsByView[first])
        assertTrue(RtcTextureEffects.effectsByView[second]!!.isEffectActive)
        page.setTicketVideoMask(false, "r1")
        page.setAppAccessVideoMask(false, "r1")
        assertNull(RtcTextureEffects.effectsByView[second])
    }

    @Test
    fun stopSessionLeavesTheChannel() {
        page.joinRoom("r1", "ch1", "tok", "app", 7, 42)
        idle()
        // The engine is read after idle, so the join has finished and channel holds ch1.
        val engine = page.engine!!
        assertEquals("ch1", engine.channel)
        page.stopSession()
        assertNull(engine.channel)
        assertFalse(page.isJoined())
        assertNull(page.currentRoomId())
        assertEquals(listOf("r1" to false), states)
    }
}
