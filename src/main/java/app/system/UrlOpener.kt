package app.system

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * System actions for the page: the image picker, the clipboard and opening URLs. Activities are
 * started through [startActivity] as new tasks, since [context] is the application context.
 * (openPayUrl is PayUrlOpener's, in app.bridge.)
 */
class UrlOpener(internal val context: Context, private val startActivity: (Intent) -> Unit) {

    /** Runs the system picker; [callback] gets the picked image copied to a file, or an error ("permission_denied", ...); a cancel gives neither. */
    fun pickImage(callback: (path: String?, err: String?) -> Unit) {
        // A pick still pending gets "cancel" before the new callback replaces it, so no caller is
        // left unanswered.
        ImagePickerActivity.pending?.invoke(null, "cancel")
        ImagePickerActivity.pending = callback
        start(Intent(context, ImagePickerActivity::class.java))
    }

    fun copyText(text: String, label: String): Boolean {
        // With no clipboard service nothing is copied and the answer is false.
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return false
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        return true
    }

    /** False when nothing can open [url]. */
    fun openUrl(url: String): Boolean = try {
        // The Intent is started here, so a missing handler surfaces as the caught exception.
        start(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }

    private fun start(intent: Intent) = startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
