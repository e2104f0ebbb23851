package app.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.system.UrlOpener
import com.zb.live.sdk.PayH5Activity

internal class PayUrlOpener(
    private val appContext: Context,
) : (String) -> Unit {
    override fun invoke(url: String) {
        val activity: Activity? = SdkRuntime.hostActivity()?.get()
        // Prefers the live host activity; falls back to the application context when none is held.
        val context: Context = activity ?: appContext.applicationContext
        val intent = PayH5Activity.createIntent(context, url)
        // Without a host activity the intent is started from the application context
        if (activity == null) {
            // Starting an activity from a non-activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}

/** UrlOpener's pay action (BridgeDispatcher's pay_openH5), on the main thread. */
internal fun UrlOpener.openPayUrl(url: String) = PayUrlOpener(context)(url)
