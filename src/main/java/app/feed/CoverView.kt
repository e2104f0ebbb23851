package app.feed

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

/**
 * One page of the feed pager: the room's video view under its cover image, an access mask and a
 * spinner. The cover hides the video until the pager turns the preview on.
 */
class CoverView(context: Context) : FrameLayout(context) {
    val videoView = TextureView(context)
    private val cover = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val accessMask = View(context).apply { setBackgroundColor(MASK_COLOR); tag = ACCESS_MASK_TAG }
    private val spinner = ProgressBar(context)
    private var room: LiveFeedRoom? = null
    private var coverUrl = ""
    private var waitStyle = CoverWaitStyle.BLANK_LOADING
    private var coverLoading = false
    private var entitlementLoading = false
    private var waiting = false

    init {
        // Add order is z-order: the video sits at the bottom, then the cover, the mask, and the
        // spinner on top.
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(cover, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(accessMask, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(spinner, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // From the start the cover is shown, the mask is hidden and nothing is waiting.
        reset()
    }

    fun boundRoomId(): String? = room?.roomId

    fun bind(room: LiveFeedRoom?, style: CoverWaitStyle) {
        this.room = room
        waitStyle = style
        showCover(room?.coverUrl.orEmpty())
    }

    fun setPreview(visible: Boolean) {
        // Only turning the preview on clears the mask and the waiting flag; turning it off leaves
        // them as they are.
        cover.visibility = if (visible) View.GONE else View.VISIBLE
        if (visible) {
            accessMask.visibility = View.GONE
            waiting = false
        }
        updateSpinner()
    }

    fun setEntitlementLoading(loading: Boolean) {
        entitlementLoading = loading
        updateSpinner()
    }

    /** Back to the plain cover, as for a closed room. */
    fun reset() {
        accessMask.visibility = View.GONE
        waiting = false
        // setPreview(false) also refreshes the spinner, so reset needs no separate update.
        setPreview(false)
    }

    /** The cover stays over the video; a ready stream waits under the spinner, a blocked room under the mask. */
    fun setAccessState(showWaitingCover: Boolean, blocked: Boolean) {
        cover.visibility = View.VISIBLE
        accessMask.visibility = if (blocked) View.VISIBLE else View.GONE
        // A blocked room never shows the waiting spinner; the mask takes its place.
        waiting = showWaitingCover && !blocked
        updateSpinner()
    }

    private fun showCover(url: String) {
        // The placeholder counts as a drawable, so rebinding the same URL after a failed load does
        // not retry it.
        if (url == coverUrl && cover.drawable != null) return
        coverUrl = url
        val cached = CoverImageCache.getCached(url)
        if (cached != null) {
            cover.setImageBitmap(cached)
            coverLoading = false
        } else {
            // A cover that is missing or fails to load stays a plain solid placeholder.
            cover.setImageDrawable(ColorDrawable(PLACEHOLDER_COLOR))
            // A blank URL starts no load, so the cover never holds the spinner on for it.
            coverLoading = url.isNotBlank()
            if (coverLoading) {
                // Decoding runs off the main thread, and the result is applied back on the view's
                // thread.
                Dispatchers.IO.asExecutor().execute {
                    val bitmap = CoverImageCache.loadBitmap(url)
                    post {
                        // If a rebind switched to another URL while this load ran, its bitmap is
                        // dropped.
                        if (coverUrl != url) return@post
                        coverLoading = false
                        if (bitmap != null) cover.setImageBitmap(bitmap)
                        updateSpinner()
                    }
                }
            }
        }
        updateSpinner()
    }

    private fun updateSpinner() {
        // The cover-loading spinner shows only while the cover itself is visible.
        val blankLoading = waitStyle == CoverWaitStyle.BLANK_LOADING && coverLoading && cover.visibility == View.VISIBLE
        spinner.visibility = if (entitlementLoading || waiting || blankLoading) View.VISIBLE else View.GONE
    }

    companion object {
        const val ACCESS_MASK_TAG = "access_mask"
        private const val PLACEHOLDER_COLOR = 0xFF1C1C1E.toInt()
        private const val MASK_COLOR = 0xB3000000.toInt()
    }
}
