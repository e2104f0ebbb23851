package app.feed

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/** Waits for the pager to have a real size before playback binds to its video views. */
object PagerReadiness {
    /**
     * Layout state and listeners are touched on the main thread; immediate avoids a redispatch
     * when already there.
     */
    suspend fun awaitLaidOut(view: View) = withContext(Dispatchers.Main.immediate) {
        // After cancellation the listener can still fire once, but the isActive check stops a
        // resume.
        suspendCancellableCoroutine<Unit> { cont -> whenLaidOut(view) { if (cont.isActive) cont.resume(Unit) } }
    }

    /** Runs [task] now when [view] is laid out with a height, otherwise after its next such layout. */
    fun whenLaidOut(view: View, task: () -> Unit) {
        if (view.isLaidOut && view.height > 0) {
            task()
            return
        }
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                // Layouts with zero height are ignored and the listener stays registered for the
                // next one.
                if (v.height <= 0) return
                // The listener is removed before the task, so the task runs at most once.
                v.removeOnLayoutChangeListener(this)
                task()
            }
        })
    }
}
