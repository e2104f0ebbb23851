package app.system

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * A transparent Activity that runs the system image picker for [UrlOpener.pickImage], copies the
 * picked image into the cache and hands its path to the pending callback.
 */
class ImagePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated Activity's picker is still running.
        if (savedInstanceState != null) return
        try {
            // REQUEST tags the picker's result; CATEGORY_OPENABLE asks only for content the
            // resolver can open as a stream.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST)
        } catch (e: ActivityNotFoundException) {
            // No app handles the pick: the error goes out and the Activity finishes at once.
            deliver(null, "picker_unavailable")
        }
    }

    @Deprecated("Activity result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // A cancelled pick reports neither a path nor an error (the bridge answers it with an empty path).
        if (resultCode != RESULT_OK || uri == null) return deliver(null, null)
        try {
            deliver(copy(uri), null)
        } catch (e: SecurityException) {
            deliver(null, "permission_denied")
        } catch (e: IOException) {
            deliver(null, e.message ?: "read_failed")
        }
    }

    private fun copy(uri: Uri): String {
        // The extension comes from the reported MIME type; a missing or unknown type falls back to
        // jpg.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri)) ?: "jpg"
        val file = File(pickedDir(this).apply { mkdirs() }, "image_${System.currentTimeMillis()}.$extension")
        // A null stream from the resolver becomes an IOException, reported by its message.
        val input = contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file.absolutePath
    }

    private fun deliver(path: String?, err: String?) {
        val callback = pending
        // Cleared before the call, so each callback runs at most once even if deliver is reached
        // again.
        pending = null
        callback?.invoke(path, err)
        // Every outcome ends here, so the transparent Activity closes after each one.
        finish()
    }

    companion object {
        private const val REQUEST = 1

        @Volatile var pending: ((String?, String?) -> Unit)? = null

        /** The folder the picked images are copied into, the only one media_upload reads. */
        fun pickedDir(context: Context): File = File(context.cacheDir, "picked")
    }
}
