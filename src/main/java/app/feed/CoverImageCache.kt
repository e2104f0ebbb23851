package app.feed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import app.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

object CoverImageCache {
    /**
     * Capacity is in KiB: a sixteenth of the maximum heap, but at least 12. A 256 MiB heap gives
     * 262144 / 16 = 16384 KiB.
     */
    private val bitmapCache = object : LruCache<String, Bitmap>(Math.max(12, (Runtime.getRuntime().maxMemory() / 1024 / 16).toInt())) {
        // Bitmaps are weighed in KiB to match the capacity, so a 400,000-byte bitmap counts as
        // 390.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }
    private val inFlightLocks = ConcurrentHashMap<String, Any>()
    // At most two covers are loaded at once during prefetch
    private val decodeSemaphore = Semaphore(2)

    fun getCached(url: String): Bitmap? {
        if (url.isBlank()) return null
        return bitmapCache.get(url)
    }

    // Loads one cover; concurrent calls for the same url share one lock
    fun loadBitmap(url: String): Bitmap? {
        if (url.isBlank()) return null
        getCached(url)?.let { return it }
        // Both concurrent callers for one url get the same stored lock object.
        val lock = inFlightLocks.getOrPut(url) { Any() }
        return synchronized(lock) {
            // A caller that waited on the lock finds the bitmap the first caller stored, so each
            // url is decoded once.
            getCached(url)?.let { return@synchronized it }
            val bitmap = try {
                decodeUrl(url)
            } catch (error: Throwable) {
                Logger.warn("CoverCache", "decode failed url=$url msg=${error.message}")
                // Failures are logged and not cached, so a later call retries the download.
                null
            }
            bitmap?.also { putCached(url, it) }
            // The lock is dropped after the load, so the map holds only urls being loaded.
            inFlightLocks.remove(url)
            bitmap
        }
    }

    // Decodes the response stream directly and disconnects once the stream is closed
    private fun decodeUrl(url: String): Bitmap? {
        val connection = URL(url).openConnection().apply {
            connectTimeout = 5000
            readTimeout = 5000
            useCaches = true
        }
        return try {
            connection.getInputStream().use(BitmapFactory::decodeStream)
        } finally {
            (connection as? HttpURLConnection)?.disconnect()
        }
    }

    // Loads the distinct, non-blank urls that are not cached yet in parallel
    suspend fun prefetch(urls: List<String>): List<Bitmap?> = coroutineScope {
        // The result covers only the urls left after filtering, in order of first appearance. For
        // ["a", "", "a", "b"] with "b" cached, it holds one entry for "a".
        urls.asSequence()
            .filter { !it.isBlank() && getCached(it) == null }
            .distinct()
            .map { url ->
                async(Dispatchers.IO) {
                    decodeSemaphore.withPermit {
                        // Checked after the permit is taken, so a cancelled prefetch starts no new
                        // download.
                        ensureActive()
                        loadBitmap(url)
                    }
                }
            }
            .toList()
            .awaitAll()
    }

    fun putCached(url: String, bitmap: Bitmap) {
        if (url.isBlank()) return
        bitmapCache.put(url, bitmap)
    }
}
