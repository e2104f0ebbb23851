/*
 * Shows a full-screen native panel with retry, back and copy-version controls over the host when a
 * tracked page load fails or never settles. onPageStarted records the normalized URL and arms a
 * timeout. Later onLoadFailed shows the panel, while onPageFinished either hides it or first polls
 * probeReady until the page reports ready. Every start and dismiss bumps loadId, and delayed work
 * captures that id, so callbacks from an earlier load are ignored.
 */
package app.errorpanel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import runtime.LiveVersionInfo

/*
 * Native fallback panel shown over the host when a page fails to load.
 */
class ErrorPanel(
    private val host: ViewGroup,
    dark: Boolean,
    private val version: () -> LiveVersionInfo,
    private val probeReady: ((Boolean) -> Unit) -> Unit,
    private val onRetry: () -> Unit,
    onClose: () -> Unit,
    private val onVisibilityChanged: (Boolean) -> Unit
) {
    companion object {
        /**
         * If a started load has not settled within 15000 ms, the panel is shown.
         */
        private const val TIMEOUT = 15000L
        /**
         * Wait between readiness probes that answered false.
         */
        private const val PROBE_DELAY = 250L
    }

    private val context = host.context
    private val handler = Handler(Looper.getMainLooper())
    private val textColor = if (dark) Color.LTGRAY else Color.DKGRAY
    private val buttonColor = if (dark) Color.WHITE else Color.rgb(25, 30, 38)
    private val root = LinearLayout(context)
    private val versionText: TextView
    private val retryButton: Button

    private var pageUrl = ""
    /**
     * Bumped on each start and on dismiss; any queued callback whose captured id differs from it
     * does nothing.
     */
    private var loadId = 0
    private var settled = true
    private var probing = false

    init {
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        root.setPadding(dp(24), dp(32), dp(24), dp(32))
        root.setBackgroundColor(if (dark) Color.rgb(5, 18, 25) else Color.rgb(246, 246, 249))
        // Being clickable makes the panel consume touches, so they do not reach views underneath
        // it.
        root.isClickable = true
        root.visibility = View.GONE
        root.elevation = dp(48).toFloat()

        versionText = TextView(context).apply {
            textSize = 12f
            gravity = Gravity.CENTER
            setTextColor(textColor)
            setPadding(0, dp(24), 0, dp(12))
            contentDescription = "复制当前版本信息"
            setOnClickListener {
                val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                manager.setPrimaryClip(ClipData.newPlainText("当前版本", version().text()))
                Toast.makeText(context, "版本信息已复制", Toast.LENGTH_SHORT).show()
            }
        }
        retryButton = Button(context).apply {
            text = "重新加载"
            setOnClickListener {
                // Stays disabled until showVersion re-enables it, so repeated taps cannot trigger
                // several retries.
                isEnabled = false
                onRetry()
            }
        }
        root.addView(
            TextView(context).apply {
                text = "页面加载失败，请重试"
                textSize = 18f
                gravity = Gravity.CENTER
                setTextColor(buttonColor)
                setPadding(0, 0, 0, dp(20))
            }
        )
        root.addView(retryButton)
        root.addView(
            Button(context).apply {
                text = "返回"
                setOnClickListener { onClose() }
            }
        )
        root.addView(versionText)
        host.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun dismiss() {
        // Bumping loadId also voids a probeReady answer that arrives after the panel is removed.
        loadId++
        settled = true
        handler.removeCallbacksAndMessages(null)
        host.removeView(root)
    }

    fun onPageStarted(url: String?) {
        // Blank and about:blank starts are ignored, so they neither reset the tracked URL nor arm
        // a timeout.
        if (url == null || url.isBlank() || url == "about:blank") return
        loadId++
        handler.removeCallbacksAndMessages(null)
        pageUrl = normalizeUrl(url)
        settled = false
        probing = false
        setPanelVisible(false)

        val startedId = loadId
        handler.postDelayed(
            {
                if (startedId == loadId && !settled) showVersion()
            },
            TIMEOUT
        )
    }

    fun onLoadFailed(url: String?) {
        // There is no settled check here, so a matching failure shows the panel even after an
        // earlier settle.
        if (normalizeUrl(url) == pageUrl) showVersion()
    }

    fun onPageFinished(url: String?) {
        // Skipping while probing keeps a second finish event from starting a parallel probe chain.
        if (settled || normalizeUrl(url) != pageUrl || probing) return
        // Only pages whose path ends in /index.html are probed; any other finished page settles at
        // once through settleLoaded.
        if (!pageUrl.endsWith("/index.html")) {
            settleLoaded()
            return
        }
        probing = true
        probe(loadId)
    }

    // Asks the page whether it is ready, repeating until it answers true or the load changes.
    private fun probe(startedId: Int) {
        if (startedId != loadId || settled) return
        probeReady { ready ->
            if (startedId != loadId || settled) return@probeReady
            if (ready) settleLoaded()
            else handler.postDelayed({ probe(startedId) }, PROBE_DELAY)
        }
    }

    private fun showVersion() {
        settled = true
        // Clears the pending timeout and any queued probe.
        handler.removeCallbacksAndMessages(null)
        retryButton.isEnabled = true
        versionText.text = buildString {
            append("当前版本（H5 为尝试加载的版本）")
            append('\n')
            append(version().text())
        }
        setPanelVisible(true)
    }

    private fun settleLoaded() {
        settled = true
        handler.removeCallbacksAndMessages(null)
        setPanelVisible(false)
    }

    private fun setPanelVisible(visible: Boolean) {
        root.visibility = if (visible) View.VISIBLE else View.GONE
        // Raises the panel above siblings added to the host after it.
        if (visible) root.bringToFront()
        onVisibilityChanged(visible)
    }

    private fun normalizeUrl(url: String?) = (url ?: "")
        .substringBefore('#')
        .substringBefore('?')

    /**
     * Converts dp to whole pixels by truncation; with density 2.625, dp(24) is 63.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
}
