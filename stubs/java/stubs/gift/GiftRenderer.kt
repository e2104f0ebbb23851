package stubs.gift

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup

/**
 * Stands in for the outside gift animation renderer. Instead of decoding and animating the gift
 * file, it shows a plain placeholder shape (a solid coloured view: the whole container for a
 * full-screen gift, else a small square) for a moment per count, then removes it and reports the
 * gift played. Main thread only.
 */
class GiftRenderer(private val context: Context) {
    /** URLs asked to be loaded ahead; the stand-in has nothing to fetch and only records them. */
    val preloaded = LinkedHashSet<String>()
    private val handler = Handler(Looper.getMainLooper())
    private var shape: View? = null
    private var onEnd: ((Boolean) -> Unit)? = null

    fun preload(url: String) {
        preloaded += url
    }

    fun play(container: ViewGroup, url: String, count: Int, fullScreen: Boolean, onEnd: (Boolean) -> Unit) {
        stop()
        val side = if (fullScreen) ViewGroup.LayoutParams.MATCH_PARENT else (120 * context.resources.displayMetrics.density).toInt()
        val view = View(context).apply { setBackgroundColor(0xFF000000.toInt() or (url.hashCode() and 0xFFFFFF)) }
        container.addView(view, ViewGroup.LayoutParams(side, side))
        shape = view
        this.onEnd = onEnd
        handler.postDelayed({ end(true) }, SHOW_MILLIS * count.coerceAtLeast(1))
    }

    /** Ends the gift on screen, reporting it not played. */
    fun stop() {
        handler.removeCallbacksAndMessages(null)
        end(false)
    }

    private fun end(played: Boolean) {
        shape?.let { (it.parent as? ViewGroup)?.removeView(it) }
        shape = null
        val callback = onEnd
        onEnd = null
        callback?.invoke(played)
    }

    companion object {
        const val SHOW_MILLIS = 800L
    }
}
