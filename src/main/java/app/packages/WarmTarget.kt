package app.packages

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * The H5 package the container shows. Its files ship in the app's assets under h5/: the entry
 * index.html beside manifest.json, which holds the package version. Warming opens an HTTP
 * connection to the current API domain ahead of the page's first calls; a failed warm asks the
 * domain router to re-resolve.
 */
class WarmTarget(context: Context, private val baseUrl: () -> String, private val domainHook: () -> Unit) {
    private val client = OkHttpClient()

    /** The entry page as a file:// URL. */
    fun entryUrl(): String = ENTRY

    fun warm() {
        val url = baseUrl()
        // With no domain known yet, nothing is warmed and the router is not asked.
        if (url.isBlank()) return
        try {
            // Only the connection is wanted; closing the HEAD response returns it to the pool for
            // the page's calls.
            client.newCall(Request.Builder().url(url).head().build()).execute().close()
        } catch (e: IOException) {
            // The router re-resolves before the error reaches the caller.
            domainHook()
            throw e
        }
    }

    /** The package ships with the app, so no downloaded update is staged to commit. */
    fun commitUpdate() = Unit

    /** Drops pooled connections, e.g. after the default network changed. */
    fun resetConnections() = client.connectionPool.evictAll()

    companion object {
        const val ENTRY = "file:///android_asset/h5/index.html"
    }
}

/** An H5 package, named by its entry URL. */
data class PackageTarget(val entry: String)
