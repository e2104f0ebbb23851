package app.cache

import java.io.File
import java.net.URLConnection

/** Prepares a local file for upload (media_upload). */
object FileCache {
    /** [file] to send; [isTemporary] files are deleted by the caller after the upload. */
    class Prepared(val file: File, val mimeType: String, val isTemporary: Boolean)

    /** The file is sent as it is, typed by its name. */
    fun prepareUpload(source: File, purpose: String, cacheDir: File): Prepared =
        Prepared(source, URLConnection.guessContentTypeFromName(source.name) ?: "application/octet-stream", false)
}
