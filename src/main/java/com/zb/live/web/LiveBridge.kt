package com.zb.live.web

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.api.JsonCodec
import app.bridge.BridgeDispatcher
import org.json.JSONObject
import runtime.LiveVersionInfo

/**
 * The object [LiveWebView.attachNativeBridge] installs as "NativeBridge": the page's calls go to
 * [BridgeDispatcher] on the main thread, and answers and events go back through
 * `window.LiveBridge`.
 */
class LiveBridge internal constructor(
    private val webView: WebView,
    private val dispatcher: BridgeDispatcher,
    private val versionInfo: () -> LiveVersionInfo?,
) {
    private val main = Handler(Looper.getMainLooper())

    /**
     * A call from the page: [params] is a JSON object; the answer reaches
     * `window.LiveBridge.onNativeCallback({callbackId, code, message, data})`.
     */
    @JavascriptInterface
    fun postMessage(action: String, params: String?, callbackId: String?) {
        // JavascriptInterface calls arrive on a web view background thread. Dispatch and its
        // answer run on the main thread.
        main.post {
            // Null, blank or malformed params all become an empty object, so the dispatcher always
            // gets a JSONObject.
            val json = runCatching { JSONObject(params?.ifBlank { null } ?: "{}") }.getOrElse { JSONObject() }
            dispatcher.dispatch(action, json, versionInfo()) { code, message, data ->
                val answer = JSONObject().put("callbackId", callbackId ?: "").put("code", code)
                    .put("message", message).put("data", data ?: JSONObject.NULL)
                // The guards turn the script into a no-op while the page has not defined the
                // callback yet.
                run("window.LiveBridge && window.LiveBridge.onNativeCallback && " +
                    "window.LiveBridge.onNativeCallback(${JsonCodec.encode(answer)});")
            }
        }
    }

    /** Runs `window.LiveBridge.onNativeEvent({event, data})` in the page. */
    fun emitEvent(event: String, data: Map<String, Any?>) {
        val encoded = JsonCodec.encode(JSONObject().put("event", event).put("data", JSONObject(data)))
        run("window.LiveBridge && window.LiveBridge.onNativeEvent && window.LiveBridge.onNativeEvent($encoded);")
    }

    private fun run(script: String) {
        // evaluateJavascript must run on the main thread. Calls from any other thread are posted
        // there.
        if (Looper.myLooper() == Looper.getMainLooper()) webView.evaluateJavascript(script, null)
        else main.post { webView.evaluateJavascript(script, null) }
    }
}
