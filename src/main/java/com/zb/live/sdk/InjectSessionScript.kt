package com.zb.live.sdk

import app.api.JsonCodec
import org.json.JSONObject

/**
 * 注入登录态脚本。
 *
 * 通过 `evaluateJavascript` 将经 [JsonCodec.encode] 处理的 session JSON 写入全局变量
 * `__LIVE_SESSION__`,并在 `LiveBridge.onNativeEvent` 存在时派发 `auth_session` 事件。
 *
 * @param json session JSON 对象。
 * @param fragment 持有 WebView 的直播容器 Fragment。
 */
internal fun injectSessionScript(json: JSONObject, fragment: LiveContainerFragment) {
    val encoded = JsonCodec.encode(json)
    // The same encoded JSON is inlined twice; the event is dispatched only when LiveBridge and
    // onNativeEvent already exist.
    val script = "window.__LIVE_SESSION__=$encoded;" +
        "window.LiveBridge && window.LiveBridge.onNativeEvent && " +
        "window.LiveBridge.onNativeEvent({event:'auth_session',data:$encoded});"
    fragment.webView.evaluateJavascript(script, null)
}
