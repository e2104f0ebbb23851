package app.gift

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import stubs.gift.GiftRenderer

enum class Priority { EVENT, VISIBLE, BACKGROUND }

/**
 * Plays gifts one after another in the attached container over the gift renderer; each play
 * reports whether its gift was shown to the end. Calls from any thread run on the main thread.
 */
class GiftPlayer(context: Context) {
    private class Gift(val url: String, val count: Int, val fullScreen: Boolean, val played: (Boolean) -> Unit)

    private val renderer = GiftRenderer(context)
    private val main = Handler(Looper.getMainLooper())
    private val queue = ArrayDeque<Gift>()
    private val deferred = mutableListOf<String>()
    private var container: ViewGroup? = null
    /**
     * Set from a gift's start until its renderer callback; next() starts no gift while it is set.
     */
    private var playing = false

    fun attachContainer(container: ViewGroup) = onMain {
        this.container = container
        next()
    }

    fun detachContainer() = onMain {
        stop()
        container = null
    }

    /** Without a container the gift cannot show and reports not played at once. */
    fun play(url: String, count: Int, fullScreen: Boolean, played: (Boolean) -> Unit) = onMain {
        if (container == null) {
            played(false)
        } else {
            queue.addLast(Gift(url, count, fullScreen, played))
            next()
        }
    }

    /** Background preloads wait until no gift plays, so they never compete with one on screen. */
    fun preload(urls: List<String>, priority: Priority) = onMain {
        if (priority == Priority.BACKGROUND && playing) deferred += urls else urls.forEach(renderer::preload)
    }

    /** Ends the gift on screen and drops the waiting ones; each reports not played. */
    fun stop() = onMain {
        // The queue is copied and cleared first, so a callback that plays a new gift neither loses
        // it nor reports it as not played.
        val waiting = queue.toList()
        queue.clear()
        renderer.stop()
        waiting.forEach { it.played(false) }
    }

    fun reset() = onMain {
        stop()
        deferred.clear()
    }

    private fun next() {
        val target = container
        if (playing || target == null) return
        val gift = queue.removeFirstOrNull()
        if (gift == null) {
            // The queue is empty, so the background preloads held back during play start now.
            deferred.forEach(renderer::preload)
            deferred.clear()
            return
        }
        playing = true
        renderer.play(target, gift.url, gift.count, gift.fullScreen) { played ->
            playing = false
            gift.played(played)
            // Each finished gift starts the next waiting one, which keeps play strictly one at a
            // time.
            next()
        }
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs at once, so the state has changed when the call
        // returns; from other threads it only runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }
}
