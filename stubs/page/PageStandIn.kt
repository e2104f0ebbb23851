// Stands in for the product's H5 page on its side of the JavaScript bridge. Under Robolectric a
// WebView runs no JavaScript, so this shadow of WebView takes the page's part: it reports each page
// the SDK loads as finished (as the web view does once the page has loaded), sends the page's calls
// read from a file (one `action {json params}` a line) to the "NativeBridge" object the SDK
// installed, from a bridge thread as the web view does, and prints every script the SDK runs in the
// page (answers to calls and events) and every URL it loads, one line each.
package stubs.page

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.zb.live.web.LiveBridge
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@Implements(WebView::class)
class PageStandIn : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        seen("js   " + script.replace(GUARDS, "").replace('\n', ' '))
        // The page defines window.LiveBridge, so a script that only tests for it answers true; the
        // page's other scripts are statements and answer null.
        if (callback != null) {
            // A real WebView passes the script's own result as JSON; here only the LiveBridge test
            // answers true, all else null.
            val value = if (script.startsWith("!!(window.LiveBridge")) "true" else "null"
            Handler(Looper.getMainLooper()).post { callback.onReceiveValue(value) }
        }
    }

    @Implementation
    public override fun loadUrl(url: String) {
        super.loadUrl(url)
        seen("load $url")
        if (url.startsWith("javascript:")) return
        // A real WebView reports start and finish after loading or failing; here both follow at
        // once for any URL, if a client is set.
        Handler(Looper.getMainLooper()).post {
            val client = webViewClient ?: return@post
            client.onPageStarted(view, url, null)
            client.onPageFinished(view, url)
        }
    }

    @Implementation
    public override fun addJavascriptInterface(obj: Any, interfaceName: String) {
        super.addJavascriptInterface(obj, interfaceName)
        if (interfaceName == "NativeBridge") bridge = obj as LiveBridge
    }

    companion object {
        // The `window.X && window.X.f && ` checks in front of a call into the page.
        private val GUARDS = Regex("^(window\\.[\\w.]+ && )+")
        private val output = mutableListOf<String>()
        private var bridge: LiveBridge? = null

        /** The device's part (answers to what the SDK asks of the system), run while the looper is pumped. */
        var device: () -> Unit = {}

        private fun seen(line: String) = synchronized(output) { output += line; println("  <- $line") }

        /**
         * Waits until the SDK has installed the bridge and loaded a page, then sends each call in
         * [callFile] and waits for its answer (at most [answerMs]); then lets [settleMs] pass for
         * late events. The main looper runs meanwhile, its clock kept with real time.
         */
        fun run(callFile: File, answerMs: Long = 15_000, settleMs: Long = 1_000) {
            pump(answerMs) { bridge != null && output.any { it.startsWith("load ") } }
            val page = bridge ?: error("the SDK installed no NativeBridge")
            callFile.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEachIndexed { i, line ->
                val action = line.substringBefore(' ')
                val params = line.substringAfter(' ', "{}").trim()
                val id = "c${i + 1}"
                println("-> $id $action $params")
                thread(name = "JavaBridge") { page.postMessage(action, params, id) }.join()
                if (!pump(answerMs) { output.any { "\"callbackId\":\"$id\"" in it } }) println("  (no answer to $id in $answerMs ms)")
            }
            pump(settleMs) { false }
        }

        /** Runs the main looper until [done] or [ms] pass; true when done. */
        fun pump(ms: Long, done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
                device()
                if (synchronized(output) { done() }) return true
                Thread.sleep(10)
            }
            return false
        }
    }
}
