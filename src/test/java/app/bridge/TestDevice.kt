package app.bridge

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Capabilities of a network that carries validated internet. */
internal fun validatedCapabilities(): NetworkCapabilities = ShadowNetworkCapabilities.newInstance().also {
    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}

/** The test device is online: its default network is validated, so requests need not wait for one. */
internal fun markNetworkValidated(context: Context) {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, validatedCapabilities())
}

/** Runs the main looper's clock on in [step]s (ZERO: only what is due), while IO work runs on its threads, until [condition] holds (10 s at most). */
internal fun awaitMain(what: String, step: Duration = Duration.ofMillis(20), condition: () -> Boolean) {
    // A wall-clock deadline, independent of the looper's fake clock.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Advances the main looper's fake time by step, running what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(step)
        // Gives IO threads real time to progress between checks.
        Thread.sleep(10)
    }
}
