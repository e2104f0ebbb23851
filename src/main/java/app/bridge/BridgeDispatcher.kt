/*
 * Routes named actions from the web page (H5) layer to native services and answers each through a
 * callback of (code, message, optional JSON), where code 0 means the request was handled.
 * `dispatch` is one `when` over the action string. Most branches read params with defaulting
 * `opt*` getters, call a runtime hook or service, and reply before returning. Auth, HTTP, IM,
 * upload and preview work instead runs in coroutines on `runtime.dispatcher` with
 * `Dispatchers.IO`, and the pay branch posts to the main looper, so those replies arrive later on
 * other threads. `exitToFeed`, `resolveUid` and `optIntValue` are helpers used by the room
 * branches, and the companion holds the limits, the upload purpose list, a process-wide set of
 * dismissed viewer ids and the image-preview encoder.
 */
package app.bridge

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import app.api.ApiException
import app.cache.FileCache
import app.feed.FeedContext
import app.feed.NativeDiagnostics
import app.feed.RoomParser
import app.gift.Priority
import app.system.ImagePickerActivity
import runtime.LiveVersionInfo
import app.log.Logger
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Apart from `runtime` the instance holds no state. The dismissed-viewer set lives in the
 * companion, so every instance in the process shares it.
 */
internal class BridgeDispatcher(
    private val runtime: SdkRuntime
) {

    /**
     * Branches that finish synchronously reply before returning, and an early `return` inside a
     * branch leaves `dispatch` entirely. Other branches reply from a handler continuation, a
     * coroutine or a main-thread post, so the caller must not assume the callback has run when
     * `dispatch` returns.
     */
    fun dispatch(
        action: String,
        params: JSONObject,
        versionInfo: LiveVersionInfo?,
        callback: (Int, String, JSONObject?) -> Unit
    ) {
        when (action) {

            // ---- 容器生命周期 ----
            "live_pageRendered" -> {
                val page = params.optString("page").trim()
                // The runtime hooks are nullable. When no hook is set, the branch still replies
                // success and the page value is simply not delivered anywhere.
                runtime.onPageRendered?.invoke(page, params.optBoolean("roomVisible", false))
                callback(0, "success", JSONObject().put("page", page))
            }
            "live_setScreenCapturePage" -> {
                val page = params.optString("page").trim()
                val visible = params.optBoolean("roomVisible", false)
                runtime.onScreenCapturePage?.invoke(page, visible)
                callback(0, "success", JSONObject().put("page", page).put("roomVisible", visible))
            }
            "live_setFeedVisible" -> {
                val visible = params.optBoolean("visible", true)
                NativeDiagnostics.setFeedVisible(visible)
                runtime.onFeedVisible?.invoke(visible)
                callback(0, "success", JSONObject().put("visible", visible))
            }
            "live_setPanelOpen" -> {
                // Either flag marks the panel open. For example, {"blocking":true} with no "open"
                // key yields opened=true, and that merged value is what gets echoed back.
                val opened = params.optBoolean("open", false) || params.optBoolean("blocking", false)
                runtime.onPanelOpen?.invoke(opened)
                callback(0, "success", JSONObject().put("open", opened))
            }
            "live_setHorizontalGestureLock" -> {
                val locked = params.optBoolean("locked", false)
                runtime.onHorizontalGestureLock?.invoke(locked)
                callback(0, "success", JSONObject().put("locked", locked))
            }
            "live_prepareSecondary" -> {
                val page = params.optString("page").trim()
                val handler = runtime.onPrepareSecondary
                // With no prepare handler installed, secondary preparation is treated as
                // unnecessary and reported as accepted under code 0.
                if (handler == null) {
                    callback(0, "not_required", JSONObject().put("accepted", true))
                } else {
                    // The handler receives the page and a continuation. Its boolean decides the
                    // reply: true gives 0/"success" and false gives -1/"presentation_failed". No
                    // reply is sent until the handler calls back.
                    handler(page) { accepted ->
                        callback(
                            if (accepted) 0 else -1,
                            if (accepted) "success" else "presentation_failed",
                            JSONObject().put("accepted", accepted)
                        )
                    }
                }
            }

            // ---- 房间与 feed 切换 ----
            "live_switchRoom" -> {
                val room = runtime.room
                // Room switching needs the native feed coordinator, so without one the request
                // fails with 400 before delta is read.
                if (room == null) { callback(400, "native feed coordinator missing", null); return }
                val delta = params.optInt("delta", 0)
                // A missing "delta" defaults to 0 and is rejected. Any nonzero value, negative
                // included, is passed on. "accepted" only means it was handed to `switchRoom`.
                if (delta == 0) { callback(400, "delta required", null); return }
                room.switchRoom(delta)
                callback(0, "accepted", JSONObject().put("delta", delta))
            }
            "live_previewStop" -> {
                // While the coordinator exists, preview stop is skipped and reported as code 0
                // "ignored_native_feed". The RTC preview is stopped only when there is no
                // coordinator.
                if (runtime.room != null) {
                    callback(0, "ignored_native_feed", null)
                    return
                }
                runtime.requireRtc().stopPreview()
                callback(0, "success", null)
            }
            "live_feedAcceptTrace" -> {
                // The "event" param is forwarded as the trace key and "detail" (default empty) as
                // its outcome. The reply does not depend on what diagnostics does with them.
                val nonce = params.optString("event")
                val outcome = params.optString("detail", "")
                NativeDiagnostics.traceFeedAccept(nonce, outcome)
                callback(0, "ok", null)
            }
            "live_exitToFeed" -> {
                exitToFeed(
                    keepPlayback = params.optBoolean("keepPlayback", true),
                    roomClosed = params.optBoolean("roomClosed", false),
                    callback = callback
                )
            }

            // ---- H5 房间 ----
            "live_leaveRoom" -> {
                // Leaving an H5 room uses the same path and defaults as `live_exitToFeed`:
                // keepPlayback true and roomClosed false.
                exitToFeed(
                    keepPlayback = params.optBoolean("keepPlayback", true),
                    roomClosed = params.optBoolean("roomClosed", false),
                    callback = callback
                )
            }
            "live_muteRemote" -> {
                runtime.requireRtc().requestH5Mute(params.optBoolean("mute", false))
                callback(0, "success", null)
            }
            "live_joinRoom" -> {
                if (runtime.room != null) {
                    // This is a repeat-join guard. If the coordinator reports mode "ROOM"
                    // (compared by enum name) and RTC says it is joined, nothing is rejoined. The
                    // reply carries the snapshot's current roomId, which may differ from the
                    // requested one.
                    val snap = runtime.room?.snapshotState()
                    if (snap != null && snap.mode.name == "ROOM" && runtime.requireRtc().isJoined()) {
                        Logger.info("BridgeDispatcher", "live_joinRoom skipped — already in room ${snap.roomId}")
                        callback(
                            0,
                            "already_in_room",
                            JSONObject()
                                .put("roomId", snap.roomId)
                                .put("rtcUpgradedInPlace", snap.rtcUpgradedInPlace)
                        )
                        return
                    }
                }
                val roomId = params.optString("roomId")
                val channel = params.optString("channel")
                val token = params.optString("token")
                val rawUid = params.optInt("uid", 0)
                // A positive "uid" is used as sent. Otherwise `resolveUid` falls back to the
                // stored user id.
                val uid = resolveUid(rawUid)
                // Unlike uid, hostUid goes through `optIntValue`, so a numeric string such as "42"
                // is accepted, and missing or unparsable values become 0.
                val hostUid = optIntValue(params, "hostUid")
                val appId = runtime.requireTokenStore().agoraAppId
                // The app id is checked before the channel and token, so an unauthenticated call
                // reports 500 even when the channel is also missing.
                if (appId.isNullOrBlank()) {
                    callback(500, "agora appId missing — login first", null)
                    return
                }
                // `optString` yields an empty string for absent keys, so this catches both missing
                // and blank values. roomId itself is not validated and may be blank.
                if (token.isNullOrBlank() || channel.isNullOrBlank()) {
                    callback(400, "channel/token required", null)
                    return
                }
                // Only the app id's length and whether a token exists are logged, not their
                // values.
                Logger.info(
                    "BridgeDispatcher",
                    "live_joinRoom roomId=$roomId channel=$channel rawUid=$rawUid uid=$uid appIdLen=${appId.length} tokenPresent=${!token.isNullOrBlank()}"
                )
                // Each IM field tries its aliases in order and keeps the first non-blank one. For
                // example, params with only "app_key":"k" fall through three blanks and end with
                // "k".
                var imAppKey = params.optString("imAppKey")
                if (imAppKey.isBlank()) imAppKey = params.optString("im_app_key")
                if (imAppKey.isBlank()) imAppKey = params.optString("appkey")
                if (imAppKey.isBlank()) imAppKey = params.optString("app_key")
                var imUserId = params.optString("imUserId")
                if (imUserId.isBlank()) imUserId = params.optString("im_user_id")
                if (imUserId.isBlank()) imUserId = params.optString("userId")
                if (imUserId.isBlank()) imUserId = params.optString("user_id")
                var imToken = params.optString("imToken")
                if (imToken.isBlank()) imToken = params.optString("im_token")
                var imChannel = params.optString("imChannel")
                if (imChannel.isBlank()) imChannel = params.optString("im_channel")
                // Without an explicit IM channel, the IM room is the same as the RTC roomId.
                if (imChannel.isBlank()) imChannel = roomId
                // The ticket is created before the RTC join and passed to the IM start, tying that
                // start to this room entry.
                val roomTicket = runtime.createRoomTicket(roomId)
                runtime.requireRtc().joinRoom(roomId, channel, token, appId, uid, hostUid)
                // The nested default reads "imExpireAt" first, then "token_expire_at", then 0.
                val imExpireAt = params.optInt("imExpireAt", params.optInt("token_expire_at", 0))
                // IM start runs on IO without being awaited. The success reply below only means
                // the RTC join was issued. The `isStillCurrent` predicate is true only while RTC's
                // `roomName` still equals this roomId, and a false result from the start is only
                // logged.
                runtime.dispatcher.launch(Dispatchers.IO) {
                    val imStarted = runtime.startImAfterRoomEnter(
                        ticket = roomTicket,
                        appKey = imAppKey,
                        userId = imUserId,
                        token = imToken,
                        expireAt = imExpireAt,
                        desiredRoomId = imChannel,
                        isStillCurrent = { runtime.requireRtc().roomName == roomId }
                    )
                    if (!imStarted) {
                        Logger.warn("BridgeDispatcher", "live_joinRoom IM pending credentials room=$roomId")
                    }
                }
                callback(0, "success", JSONObject().put("roomId", roomId))
            }
            "live_feed_refresh" -> {
                runtime.onFeedRefresh?.invoke()
                callback(0, "success", null)
            }
            "live_seamlessEnter" -> {
                val room = runtime.room
                if (room == null) {
                    callback(400, "native feed coordinator missing", null)
                    return
                }
                val roomId = params.optString("roomId")
                // Parsing the context can yield null. The room list is parsed only when both an
                // array and a parsed context are present, so rooms sent with an unknown context
                // are dropped as null.
                val feedContext = FeedContext.parse(params.optString("feedContext"))
                val roomsArray = params.optJSONArray("rooms")
                val rooms = if (roomsArray != null && feedContext != null) {
                    RoomParser.parseRoomList(roomsArray)
                } else {
                    null
                }
                // page defaults to 1 and maxLookupPages to 0. Both are forwarded as-is to
                // `enterRoomFromPool`.
                val page = params.optInt("page", 1)
                val hasMore = params.optBoolean("hasMore", false)
                val preferCurrentPool = params.optBoolean("preferCurrentPool", false)
                val maxLookupPages = params.optInt("maxLookupPages", 0)
                // A blank roomId is recorded under the label "current_feed", matching the branch
                // below that enters the current feed room.
                NativeDiagnostics.recordEnter("seamless", roomId.ifBlank { "current_feed" })
                Logger.info(
                    "BridgeDispatcher",
                    "live_seamlessEnter roomId=$roomId feedContext=$feedContext rooms=${rooms?.size} " +
                        "page=$page hasMore=$hasMore preferCurrentPool=$preferCurrentPool maxLookupPages=$maxLookupPages"
                )
                // The entry is wrapped in a lambda so it can run either at once or only after the
                // entry gate approves. With a blank roomId, the pool parameters are ignored.
                val enter = {
                    if (roomId.isBlank()) {
                        room.enterCurrentFeedRoom()
                    } else {
                        room.enterRoomFromPool(
                            startRoomId = roomId,
                            context = feedContext,
                            rooms = rooms,
                            page = page,
                            hasMore = hasMore,
                            preferCurrentPool = preferCurrentPool,
                            maxLookupPages = maxLookupPages
                        )
                    }
                    callback(0, "accepted", JSONObject().put("roomId", roomId))
                }
                val entryId = params.optString("entryId")
                val handler = runtime.onRoomUpdate
                // The gate works like this: no entryId means enter immediately. An entryId with no
                // `onRoomUpdate` handler is cancelled with -1. Otherwise the "submit" phase must
                // be accepted before `enter` runs.
                if (entryId.isBlank()) {
                    enter()
                } else if (handler == null) {
                    callback(-1, "room_entry_cancelled", null)
                } else {
                    handler("submit", entryId) { accepted ->
                        if (accepted) enter()
                        else callback(-1, "room_entry_cancelled", null)
                    }
                }
            }
            "live_roomEntryPainted", "live_prepareRoomEntry", "live_cancelRoomEntry" -> {
                val entryId = params.optString("entryId")
                val handler = runtime.onRoomUpdate
                // A blank entryId or a missing handler fails all three actions with -1
                // "room_entry_unavailable" before any phase is sent.
                if (entryId.isBlank() || handler == null) {
                    callback(-1, "room_entry_unavailable", null)
                } else {
                    // The action maps to a phase: prepareRoomEntry gives "prepare",
                    // roomEntryPainted gives "painted", and anything else reaching here (only
                    // cancelRoomEntry) gives "cancel".
                    val phase = if (action == "live_prepareRoomEntry") "prepare"
                    else if (action == "live_roomEntryPainted") "painted" else "cancel"
                    handler(phase, entryId) { accepted ->
                        callback(
                            if (accepted) 0 else -1,
                            if (accepted) "success" else "room_entry_cancelled",
                            null
                        )
                    }
                }
            }
            "live_restoreRecommendFeed" -> {
                val room = runtime.room
                if (room == null) { callback(400, "native feed coordinator missing", null); return }
                room.restoreRecommendFeed()
                callback(0, "success", null)
            }
            "live_getContainerState" -> {
                val snap = runtime.room?.snapshotState()
                // With no coordinator snapshot, the reply is a synthetic FEED state with an empty
                // roomId, and "playing" comes from the RTC join state.
                if (snap == null) {
                    callback(
                        0,
                        "success",
                        JSONObject()
                            .put("mode", "FEED")
                            .put("roomId", "")
                            .put("playing", runtime.requireRtc().isJoined())
                    )
                } else {
                    // Capabilities and session are converted through `toMap()` into nested JSON
                    // objects. errorMessage and session are left out entirely when null rather
                    // than sent as JSON null.
                    val out = JSONObject()
                        .put("mode", snap.mode.name)
                        .put("overlay", snap.overlay.name)
                        .put("roomId", snap.roomId)
                        .put("playing", snap.playing)
                        .put("rtcUpgradedInPlace", snap.rtcUpgradedInPlace)
                        .put("switchGeneration", snap.switchGeneration)
                        .put("capabilities", JSONObject(snap.capabilities.toMap()))
                    snap.errorMessage?.let { out.put("errorMessage", it) }
                    snap.session?.let { out.put("session", JSONObject(it.toMap())) }
                    callback(0, "success", out)
                }
            }
            "live_applyFeedPool" -> {
                val room = runtime.room
                if (room == null) {
                    callback(400, "native feed coordinator missing", null)
                    return
                }
                val rawStartRoomId = params.optString("startRoomId")
                // "startRoomId" takes precedence over "roomId". `optString` never returns null, so
                // `isNullOrBlank` acts as a blank check here.
                val roomId = if (rawStartRoomId.isNullOrBlank()) {
                    params.optString("roomId")
                } else {
                    rawStartRoomId
                }
                val rawContext = params.optString("feedContext")
                // A missing or unrecognised context falls back to RECOMMEND, whereas
                // `live_seamlessEnter` passes null in the same case.
                val context = FeedContext.parse(rawContext) ?: FeedContext.RECOMMEND
                val roomsArray = params.optJSONArray("rooms")
                // Validation runs in two stages. First an id and a non-empty array are required
                // (400 "startRoomId and rooms required"). Then, if parsing the array yields no
                // rooms, the reply is 400 "rooms empty".
                if (roomId.isNullOrBlank() || roomsArray == null || roomsArray.length() == 0) {
                    callback(400, "startRoomId and rooms required", null)
                    return
                }
                val rooms = RoomParser.parseRoomList(roomsArray)
                if (rooms.isEmpty()) {
                    callback(400, "rooms empty", null)
                    return
                }
                val page = params.optInt("page", 1)
                val hasMore = params.optBoolean("hasMore", false)
                Logger.info(
                    "BridgeDispatcher",
                    "live_applyFeedPool context=$context roomId=$roomId rooms=${rooms.size} page=$page hasMore=$hasMore"
                )
                room.applyFeedPool(roomId, context, rooms, page, hasMore)
                // The reply echoes the resolved context's key, so a caller that sent no context
                // sees the RECOMMEND key.
                callback(0, "success", JSONObject().put("roomId", roomId).put("feedContext", context.key))
            }
            "live_setTicketAudioMuted" -> {
                val muted = params.optBoolean("muted", false)
                // The room comes from "roomId" or else "room_id" and may stay blank. It is passed
                // on unchanged to the RTC mute.
                val rtcRoom = params.optString("roomId").ifBlank { params.optString("room_id") }
                runtime.requireRtc().setRoomRemoteMuted(muted, rtcRoom)
                callback(0, "success", null)
            }
            "live_setVideoMasked" -> {
                val masked = params.optBoolean("masked", false)
                val maskRoom = params.optString("roomId").ifBlank { params.optString("room_id") }
                runtime.requireRtc().setTicketVideoMask(masked, maskRoom)
                callback(0, "success", null)
            }
            "live_setAccessBlocked" -> {
                val blocked = params.optBoolean("blocked", false)
                val accessRoom = params.optString("roomId").ifBlank { params.optString("room_id") }
                // Blocking applies three steps to the same room: mask the video, disable audio
                // (enabled = !blocked) and mark the coordinator's room muted. Unblocking reverses
                // all three. The coordinator step is skipped when there is no coordinator.
                runtime.requireRtc().setAppAccessVideoMask(blocked, accessRoom)
                runtime.requireRtc().setRoomAudioEnabled(enabled = !blocked, room = accessRoom)
                runtime.room?.setRoomMuted(accessRoom, blocked)
                callback(0, "success", JSONObject().put("blocked", blocked))
            }
            "live_requestHostTabSwitch" -> {
                val direction = params.optString("direction")
                // Only the exact strings "previous" and "next" are accepted. Anything else,
                // including different case, gets 400 before the hook is called.
                if (direction != "previous" && direction != "next") {
                    callback(400, "invalid host tab direction", null)
                    return
                }
                runtime.onHostTabSwitch?.invoke(direction)
                callback(0, "success", null)
            }

            // ---- seamless entry readiness gate ----
            "live_setEntitlementLoading" -> {
                val room = runtime.room
                // The acknowledgement reaches the coordinator only when one exists. A missing
                // "loading" reads as false.
                if (room != null) {
                    val roomKey = params.optString("roomId")
                    val requestId = params.optString("requestId")
                    val loading = params.optBoolean("loading")
                    room.ackEnterRequest(roomKey, requestId, loading)
                }
                // 无论协调器是否存在都返回 success。
                callback(0, "success", null)
            }

            // ---- 全局直播门禁 ----
            "live_setGlobalLiveAccess" -> {
                // The mode comes from "accessMode", then "access_mode", and falls back to "free"
                // only when "access_mode" is absent.
                val accessMode = params.optString("accessMode")
                    .ifBlank { params.optString("access_mode", "free") }
                // When "entitled" is present it wins even if false. Only when the key is absent is
                // "active" used.
                val entitled = if (params.has("entitled")) {
                    params.optBoolean("entitled", false)
                } else {
                    params.optBoolean("active", false)
                }
                runtime.room?.setAccessMode(accessMode, entitled)
                callback(
                    0,
                    "success",
                    JSONObject()
                        .put("accessMode", accessMode)
                        .put("entitled", entitled)
                )
            }
            "live_firstRechargePromptDismissal" -> {
                val viewerId = params.optString("viewerId")
                if (viewerId.isBlank()) {
                    callback(400, "viewerId required", null)
                } else {
                    // A call without dismiss=true does not change the set, so it works as a query.
                    // Nothing here removes an id, so a dismissal lasts for the life of the
                    // process.
                    if (params.optBoolean("dismiss", false)) {
                        dismissedViewerIds.add(viewerId)
                    }
                    callback(
                        0,
                        "ok",
                        JSONObject().put("dismissed", dismissedViewerIds.contains(viewerId))
                    )
                }
            }

            // ---- App 公共能力 ----
            "auth_getSession" -> {
                // The access token is refreshed before the session JSON is built, and the device
                // id is added to it. Any throwable, including one from the `require*` lookups,
                // becomes 500.
                runtime.dispatcher.launch(Dispatchers.IO) {
                    try {
                        runtime.requireAuth().ensureValidAccessToken()
                        val session = runtime.requireAuth().buildSessionJson()
                            .put("deviceId", runtime.requireMetrics().deviceId())
                        callback(0, "success", session)
                    } catch (e: Throwable) {
                        callback(500, e.message ?: "auth failed", null)
                    }
                }
            }
            "auth_codeLogin" -> {
                val body = params.optJSONObject("body")
                if (body == null) {
                    callback(400, "body required", null)
                    return
                }
                runtime.dispatcher.launch(Dispatchers.IO) {
                    try {
                        // A null or blank token means there is no usable login. The reply is 1002
                        // with the auth layer's last error, or a default message when that is
                        // null.
                        val tokenOk = runtime.requireAuth().ensureValidAccessToken()
                        if (tokenOk.isNullOrBlank()) {
                            val reason = runtime.requireAuth().getLastError()
                            callback(1002, reason ?: "当前账号登录状态不可用", null)
                            return@launch
                        }
                        val data = runtime.requireAuth().loginByCode(body, versionInfo)
                        callback(0, "success", data)
                    } catch (e: ApiException) {
                        callback(e.errorCode, e.message ?: "验证码登录失败", null)
                    } catch (e: Throwable) {
                        Logger.error("BridgeDispatcher", "auth_codeLogin failed", e)
                        callback(500, e.message ?: "验证码登录失败", null)
                    }
                }
            }
            "http_request" -> {
                runtime.dispatcher.launch(Dispatchers.IO) {
                    try {
                        // The token check runs before any param validation, so even a request
                        // missing its path first triggers a token check.
                        val tokenOk = runtime.requireAuth().ensureValidAccessToken()
                        if (tokenOk.isNullOrBlank()) {
                            val reason = runtime.requireAuth().getLastError()
                            callback(1002, reason ?: "当前账号登录状态不可用", null)
                            return@launch
                        }

                        val method = params.optString("method", "GET")
                        val path = params.optString("path")
                        if (path.isBlank()) {
                            callback(400, "path required", null)
                            return@launch
                        }
                        // The built body comes from method, path and the optional "body" object.
                        // "query" is passed separately as a JSON object or null.
                        val body = HttpRequests.build(
                            method = method,
                            path = path,
                            data = params.optJSONObject("body")
                        )
                        val query = params.optJSONObject("query")

                        val data = runtime.requireAuth().request(method, path, body = body, query = query, versionInfo = versionInfo)
                        // The request result carries its HTTP status inline as "_httpStatus" (200
                        // if absent). It is stripped from the body and returned beside it under
                        // code 0. For example, a body reporting 404 comes back as code 0 with
                        // httpStatus 404.
                        val httpStatus = data.optInt("_httpStatus", 200)
                        data.remove("_httpStatus")
                        callback(
                            0,
                            "success",
                            JSONObject()
                                .put("httpStatus", httpStatus)
                                .put("body", data)
                        )
                    } catch (e: Throwable) {
                        callback(500, e.message ?: "http failed", null)
                    }
                }
            }
            "user_pickImage" -> {
                runtime.requireSystem().pickImage { path, err ->
                    when {
                        // The picker result is mapped in order: "permission_denied" gives 40001,
                        // any other non-blank error gives 500, and a blank path with no error is a
                        // success with empty path, url and preview.
                        err == "permission_denied" -> {
                            callback(40001, "permission denied", null)
                        }
                        !err.isNullOrBlank() -> callback(500, err, null)
                        path.isNullOrBlank() -> callback(
                            0,
                            "success",
                            JSONObject().put("path", "").put("url", "").put("preview", "")
                        )
                        else -> {
                            // 预览压缩放到 IO 线程。
                            val filePath = path
                            // "path" and "url" both carry the local file path. A failed preview
                            // becomes an empty string rather than an error, so the reply is still
                            // success.
                            runtime.dispatcher.launch(Dispatchers.IO) {
                                val preview = compressPreview(filePath).orEmpty()
                                callback(
                                    0,
                                    "success",
                                    JSONObject().put("path", filePath).put("url", filePath).put("preview", preview)
                                )
                            }
                        }
                    }
                }
            }
            "system_copyText" -> {
                val text = params.optString("text")
                if (text.isBlank()) {
                    callback(400, "text required", null)
                    return
                }
                // Text is limited to 4096 characters and rejected if longer. The label is silently
                // cut to 64 characters instead.
                if (text.length > MAX_SYSTEM_COPY_TEXT_LENGTH) {
                    callback(400, "text too long", null)
                    return
                }
                val label = params.optString("label", "text").take(MAX_SYSTEM_COPY_LABEL_LENGTH)
                val accepted = runtime.requireSystem().copyText(text, label)
                callback(
                    if (accepted) 0 else 500,
                    if (accepted) "success" else "copy failed",
                    null
                )
            }
            "pay_openH5" -> {
                // "url" is preferred over "pay_url", and the value is trimmed before the blank
                // check.
                val payUrl = params.optString("url")
                    .ifBlank { params.optString("pay_url") }
                    .trim()
                if (payUrl.isBlank()) {
                    callback(400, "url required", null)
                    return
                }
                // Opening the URL is posted to the main looper, so `dispatch` returns first and
                // the reply comes later from the main thread. Exceptions thrown by the opener are
                // caught there and reported as 500.
                Handler(Looper.getMainLooper()).post {
                    try {
                        runtime.requireSystem().openPayUrl(payUrl)
                        callback(0, "success", JSONObject().put("url", payUrl))
                    } catch (error: Throwable) {
                        Logger.error("BridgeDispatcher", "pay_openH5 failed url=$payUrl", error)
                        callback(500, error.message ?: "open pay failed", null)
                    }
                }
            }
            "app_close" -> {
                // The runtime is closed first and the success reply is sent afterwards.
                runtime.close()
                callback(0, "success", null)
            }
            "live_openUrl" -> {
                val url = params.optString("url")
                // The URL is not validated here. Success depends only on the boolean returned by
                // `openUrl`.
                val ok = runtime.requireSystem().openUrl(url)
                if (ok) callback(0, "success", null) else callback(-1, "open_url_failed", null)
            }
            "media_upload" -> {
                // The path comes from "path" or else "localPath". purpose is trimmed and
                // lower-cased before the allow-list check, so " Avatar " becomes "avatar".
                val rawPath = params.optString("path").ifBlank {
                    params.optString("localPath")
                }
                val purpose = params.optString("purpose", "chat").trim().lowercase()
                if (rawPath.isBlank()) {
                    callback(400, "path required", null)
                    return
                }
                if (purpose !in uploadPurposes) {
                    callback(400, "unsupported upload purpose", null)
                    return
                }
                runtime.dispatcher.launch(Dispatchers.IO) {
                    var compressed: File? = null
                    try {
                        val source = File(rawPath)
                        // Only images that user_pickImage copied into the picker's folder go up.
                        if (!source.canonicalFile.startsWith(ImagePickerActivity.pickedDir(runtime.requireAppContext()).canonicalFile)) {
                            callback(403, "path not allowed", null)
                            return@launch
                        }
                        // Existence is checked only after containment, so a path outside the
                        // picker folder gets 403 even if it does not exist.
                        if (!source.exists() || !source.isFile) {
                            callback(400, "file not found", null)
                            return@launch
                        }
                        val result = FileCache.prepareUpload(source, purpose, runtime.requireAppContext().cacheDir)
                        // Only a temporary file produced by `prepareUpload` is recorded for
                        // deletion in `finally`. The user's picked source file is never deleted
                        // here.
                        if (result.isTemporary) {
                            compressed = result.file
                        }
                        val data = runtime.requireAuth().uploadFile(
                            file = result.file,
                            purpose = purpose,
                            mimeType = result.mimeType,
                            versionInfo = versionInfo
                        )
                        // A response without a non-blank "path" is turned into a failure, so
                        // callers can rely on "path" being present on success.
                        if (data.optString("path").isNullOrBlank()) {
                            throw IllegalStateException("upload response missing path")
                        }
                        callback(0, "success", data)
                    } catch (e: Throwable) {
                        Logger.error("BridgeDispatcher", "media_upload failed", e)
                        // An `ApiException` whose code is an HTTP error (400–599) is passed
                        // through. Anything else, including API codes outside that range, becomes
                        // 500.
                        val code = if (e is ApiException && e.code in 400..599) e.code else 500
                        callback(code, e.message ?: "upload failed", null)
                    } finally {
                        compressed?.delete()
                    }
                }
            }

            // ---- IM 统一底座 ----
            "im_connectExisting" -> {
                runtime.dispatcher.launch(Dispatchers.IO) {
                    // Failures are logged and turned into a null result, so this action replies
                    // with code 0 either way. With a null result the reply is connected false,
                    // exists JSON null, started false, accountState "unavailable" and roomState
                    // "none".
                    val result = runCatching { runtime.ensureImConnectedIfExisting() }
                        .onFailure { Logger.warn("BridgeDispatcher", "im_connectExisting failed", it) }
                        .getOrNull()
                    val connected = result?.connected == true
                    val data = JSONObject()
                        .put("connected", connected)
                        .put("exists", result?.exists ?: JSONObject.NULL)
                        .put("started", result?.started == true)
                        .put("accountState", result?.state?.account ?: "unavailable")
                        .put("roomState", result?.state?.room ?: "none")
                    callback(
                        0,
                        if (connected) "connected" else if (result?.started == true) "started" else "unavailable",
                        data
                    )
                }
            }

            // ---- 礼物播放生命周期 ----
            "gift_play" -> {
                val url = params.optString("url")
                // count is forced to at least 1. For example, 0 or -3 both play once, and the
                // clamped value is echoed in the reply.
                val count = params.optInt("count", 1).coerceAtLeast(1)
                // 优先读取 snake_case，缺省时读取 camelCase。
                val fullScreen = if (params.has("full_screen")) {
                    // The snake_case key decides whenever it is present, even with an unreadable
                    // value. Either key defaults to true.
                    params.optBoolean("full_screen", true)
                } else {
                    params.optBoolean("fullScreen", true)
                }
                // The reply waits for the player's completion callback and carries its played
                // flag.
                runtime.requireGift().play(url, count, fullScreen) { played ->
                    callback(0, "success", JSONObject().put("played", played).put("count", count))
                }
            }
            "gift_preload" -> {
                val arr = params.optJSONArray("urls")
                val urls = mutableListOf<String>()
                if (arr != null) {
                    // Missing, non-string-convertible and blank entries are skipped, and the
                    // echoed count is the filtered size. For example, ["a", " ", ""] yields count
                    // 1.
                    for (i in 0 until arr.length()) {
                        val value = arr.optString(i, "").trim()
                        if (value.isNotEmpty()) {
                            urls += value
                        }
                    }
                }
                // Matching ignores case. Any other or missing value, such as "high", falls back to
                // BACKGROUND.
                val priority = params.optString("priority").lowercase().let {
                    when (it) {
                        "event" -> Priority.EVENT
                        "visible" -> Priority.VISIBLE
                        else -> Priority.BACKGROUND
                    }
                }
                runtime.requireGift().preload(urls, priority)
                callback(0, "success", JSONObject().put("count", urls.size))
            }
            "gift_stop" -> {
                runtime.requireGift().stop()
                callback(0, "success", null)
            }

            // ---- 观测 / 日志 ----
            "metrics_track" -> {
                val name = params.optString("name")
                val props = params.optJSONObject("props")
                val map = mutableMapOf<String, Any?>()
                // Props are copied with raw `opt` values, so nested objects and arrays stay as
                // org.json types. Missing props give an empty map.
                props?.let {
                    val keys = it.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        map[key] = it.opt(key)
                    }
                }
                runtime.requireMetrics().track(name, map)
                callback(0, "success", null)
            }
            "metrics_flush" -> {
                // Flush only logs and replies success. No metrics call is made here.
                Logger.info("BridgeDispatcher", "metrics_flush")
                callback(0, "success", null)
            }

            else -> {
                // Any unlisted action is logged and answered with 404 instead of being dropped.
                Logger.warn("BridgeDispatcher", "unknown action: $action")
                callback(404, "unknown action: $action", null)
            }
        }
    }

    /**
     * Returns the caller's uid when positive, otherwise the token store's recovered user id parsed
     * as an Int, or 0. For example, uid 0 with a stored "12345" gives 12345, and a stored "abc"
     * gives 0.
     */
    fun resolveUid(uid: Int): Int {
        if (uid > 0) return uid
        val uidText = runtime.requireTokenStore().recoveredUserId
        return uidText.toIntOrNull() ?: 0
    }

    /**
     * Reads a non-negative Int from a param of mixed type. Absent or JSON-null values give 0. Int
     * values return as-is. Other numbers are truncated through Long (3.9 becomes 3). Strings must
     * parse as whole numbers ("42" becomes 42, "4.2" becomes 0). Values above `Int.MAX_VALUE`,
     * such as "3000000000", give 0.
     */
    fun optIntValue(params: JSONObject, key: String): Int {
        if (!params.has(key) || params.isNull(key)) return 0
        val value = when (val raw = params.opt(key)) {
            is Int -> return raw
            is Number -> raw.toLong()
            is String -> raw.toLongOrNull() ?: return 0
            else -> return 0
        }
        return if (value in 0..Int.MAX_VALUE.toLong()) value.toInt() else 0
    }

    /**
     * Shared by `live_exitToFeed` and `live_leaveRoom`. keepPlayback and roomClosed only matter
     * when the coordinator exists. Without one, everything stops regardless.
     */
    fun exitToFeed(
        keepPlayback: Boolean,
        roomClosed: Boolean,
        callback: (Int, String, JSONObject?) -> Unit
    ) {
        val room = runtime.room
        if (room != null) {
            room.exitToFeed(keepPlayback, roomClosed)
            callback(0, "exit_to_feed", null)
        } else {
            // The RTC room name is read and stored as the last room (empty if none) before the
            // session is stopped, and gift playback is halted afterwards.
            val roomName = runtime.requireRtc().roomName
            runtime.setLastRoom(roomName ?: "")
            runtime.requireRtc().stopSession()
            runtime.requireGift().stop()
            callback(0, "success", null)
        }
    }

    private companion object {
        /**
         * These are character limits for `system_copyText`. Text over the first limit is rejected,
         * while the label is truncated to the second.
         */
        const val MAX_SYSTEM_COPY_TEXT_LENGTH = 4_096
        const val MAX_SYSTEM_COPY_LABEL_LENGTH = 64

        // 进程级 set，记录已关闭首充提示的 viewerId。
        val dismissedViewerIds = ConcurrentHashMap.newKeySet<String>()
        /**
         * Upload purposes are compared after trimming and lower-casing, so only these exact
         * lower-case values are allowed.
         */
        val uploadPurposes = setOf("avatar", "room_cover", "chat", "file", "common")

        // 选图预览 base64（长边≤480，质量≈0.72 JPEG）。失败返回 null。
        fun compressPreview(path: String): String? {
            return runCatching {
                // The first pass reads only the dimensions without allocating pixels. A
                // non-positive width or height means the file could not be read as an image, and
                // the function returns null.
                @Suppress("DEPRECATION")
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(path, opts)
                var w = opts.outWidth
                var h = opts.outHeight
                if (w <= 0 || h <= 0) return@runCatching null

                // 先用 inSampleSize 粗缩到长边 ≤960，再用 Bitmap.createScaledBitmap 缩到 480 以内。
                val maxLong = maxOf(w, h)
                var sample = 1
                // The sample size doubles until the long side divided by it is at most 960. For
                // example, 4000×3000 goes 1→2→4→8 (4000/8 = 500), so the image decodes at about
                // 500×375.
                while (maxLong / sample > 960) sample *= 2
                val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
                val decoded = BitmapFactory.decodeFile(path, decodeOpts) ?: return@runCatching null
                w = decoded.width
                h = decoded.height
                val longSide = maxOf(w, h).coerceAtLeast(1)
                // Scaling never enlarges. In the example, 480/500 = 0.96 gives 480×360, while a
                // 300×200 decode keeps scale 1 and is used unscaled.
                val scale = (480f / longSide.toFloat()).coerceAtMost(1f)
                val outW = (w * scale).toInt().coerceAtLeast(1)
                val outH = (h * scale).toInt().coerceAtLeast(1)
                val scaled = if (outW == w && outH == h) {
                    decoded
                } else {
                    val bitmap = Bitmap.createScaledBitmap(decoded, outW, outH, true)
                    // `createScaledBitmap` can return the same instance, so the decoded bitmap is
                    // recycled only when a new one was made.
                    if (bitmap !== decoded) decoded.recycle()
                    bitmap
                }
                val baos = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, 72, baos)
                // After compression exactly one live bitmap remains, and it is recycled here. The
                // JPEG bytes are then returned as a base64 data URI with no line wraps.
                if (scaled !== decoded) scaled.recycle() else decoded.recycle()
                "data:image/jpeg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            }.onFailure {
                // Any exception while decoding or encoding is logged and turned into null. The
                // picker branch then sends an empty preview.
                Logger.warn("BridgeDispatcher", "chat preview failed: ${it.message}")
            }.getOrNull()
        }
    }
}

