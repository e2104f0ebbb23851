/*
 * Drives GiftPlayer on a FrameLayout under Robolectric. play adds one child view and later reports
 * true to its callback, then removes the view. stop reports false for the plays still pending and
 * empties the container.
 */
package app.gift

import android.os.Looper
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GiftPlayerTest {
    @Test
    fun playReportsPlayedAndStopClearsContainer() {
        val context = RuntimeEnvironment.getApplication()
        val container = FrameLayout(context)
        val player = GiftPlayer(context).apply { attachContainer(container) }
        val results = mutableListOf<Boolean>()
        // The view is added at once; after the looper idles for two seconds the callback has fired
        // once with true and the view is gone.
        player.play("https://cdn.example/rose.svga", 2, true) { results += it }
        assertEquals(1, container.childCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf(true), results)
        assertEquals(0, container.childCount)

        // Two plays are queued back to back and then stopped. Both callbacks get false, in order,
        // and no view is left.
        player.play("https://cdn.example/car.svga", 1, false) { results += it }
        player.play("https://cdn.example/ring.svga", 1, false) { results += it }
        player.stop()
        assertEquals(listOf(true, false, false), results)
        assertEquals(0, container.childCount)
    }
}
