/*
 * Drives BridgeDispatcher.dispatch under Robolectric. Before each test, a fresh BackendStandIn is
 * started, the network is marked validated, a leftover IM session is kicked, and SdkRuntime is
 * initialized with a host Activity and a gift layer attached. The call helper posts one page
 * action, captures the callback's code, message and data, and pumps the main looper until a reply
 * arrives. Each test then checks one family of actions: session and login, HTTP passthrough, IM,
 * image picking, clipboard, URLs, the pay page, uploads, rooms, gifts and metrics. Teardown
 * detaches the host before the backend closes.
 */
package app.bridge

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import app.system.ImagePickerActivity
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveTheme
import com.zb.live.sdk.PayH5Activity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import runtime.LiveVersionInfo
import stubs.analytics.AnalyticsService
import stubs.backend.BackendStandIn
import stubs.im.ChatClient

/** The page's bridge actions through BridgeDispatcher as the container builds it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BridgeDispatcherTest {
    private lateinit var backend: BackendStandIn
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same version info is passed with every dispatched action.
     */
    private val version = LiveVersionInfo("1.6.1", "2.0.0", 200L)
    private lateinit var host: Activity
    /**
     * Passed to attachContainer as the gift layer; the gifts test counts its children to see
     * whether an animation is on screen.
     */
    private val giftLayer by lazy { FrameLayout(app) }
    /**
     * Built once on the SdkRuntime singleton. imConnectExisting re-initializes the runtime and
     * keeps using this same dispatcher, expecting it to answer for the new host.
     */
    private val bridge by lazy { BridgeDispatcher(SdkRuntime) }

    /**
     * JSONObject does not override equals, so whole-Reply comparisons only hold when data is null,
     * which is why error replies are compared whole and success data is checked field by field.
     */
    data class Reply(val code: Int, val message: String, val data: JSONObject?)

    @Before fun start() {
        /**
         * Each test gets its own backend, so recorded calls such as moduleEnters and uploads start
         * empty.
         */
        backend = BackendStandIn.start()
        markNetworkValidated(app)
        // An IM login left by an earlier test is kicked, so this runtime connects its own.
        ChatClient("im-demo#live").apply { login("im_501", "elsewhere"); logout() }
        /**
         * Every test starts as host-1001.
         */
        initialize("host-1001")
    }

    @After fun stop() {
        // Detaching the host comes before closing the backend so the runtime lets go of the
        // activity while its endpoints still answer.
        SdkRuntime.detachActivity(host)
        backend.close()
    }

    private fun initialize(hostUid: String) {
        // The API base is the first backend node.
        SdkRuntime.initialize(app, LiveConfig("app-demo-01", hostUid, "s3cret-demo-01", false, backend.baseUrls[0]), LiveTheme.LIGHT)
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        SdkRuntime.attachContainer(host, FrameLayout(host), giftLayer)
    }

    /** A call from the page; [wait] false returns at once with the answer so far (null: none yet). */
    private fun call(action: String, params: String = "{}", wait: Boolean = true): () -> Reply? {
        var reply: Reply? = null
        // The callback may arrive later on the main looper; it only stores the last reply in the
        // captured variable.
        bridge.dispatch(action, JSONObject(params), version) { code, message, data -> reply = Reply(code, message, data) }
        // awaitMain steps the main looper 20 ms at a time for up to 10 s, and fails with the
        // action name if no reply comes.
        if (wait) awaitMain(action) { reply != null }
        // Returning a getter lets callers that skipped waiting poll the reply later, as pickImage
        // and the gift test do.
        return { reply }
    }

    private fun reply(action: String, params: String = "{}") = call(action, params)()!!

    @Test fun sessionAndCodeLogin() {
        val session = reply("auth_getSession").data!!
        // A session read without any login must be ready, point at the first node and share the
        // metrics device id.
        assertEquals(listOf(true, backend.baseUrls[0], SdkRuntime.requireMetrics().deviceId()),
            listOf(session.getBoolean("ready"), session.getString("apiBaseUrl"), session.getString("deviceId")))
        assertEquals(SdkRuntime.requireTokenStore().accessToken, session.getString("accessToken"))
        // With no body, the action is rejected before any request and with no data.
        assertEquals(Reply(400, "body required", null), reply("auth_codeLogin"))
        // A wrong code is answered with the backend's error code 1006 instead of 0.
        assertEquals(1006, reply("auth_codeLogin", """{"body": {"email": "bo@example.com", "code": "000000"}}""").code)
        val login = reply("auth_codeLogin", """{"body": {"email": "bo@example.com", "code": "246810"}}""")
        assertEquals(listOf(0, "Bo"), listOf(login.code, login.data!!.getJSONObject("user").getString("nickname")))
        // The token store records the logged-in account as user 502.
        assertEquals("502", SdkRuntime.requireTokenStore().recoveredUserId)
        // After login, getSession must report the access token the login returned, showing that
        // the store was updated.
        assertEquals(login.data.getJSONObject("session").getString("accessToken"), reply("auth_getSession").data!!.getString("accessToken"))
    }

    @Test fun httpPassthrough() {
        // The backend's JSON comes back under body, with its HTTP status beside it.
        val wallet = reply("http_request", """{"method": "GET", "path": "/wallet/api/v1/wallet/balance"}""").data!!
        assertEquals(listOf(200, 1200), listOf(wallet.getInt("httpStatus"), wallet.getJSONObject("body").getJSONObject("data").getInt("diamond")))
        // With no method given, a GET is expected, and query values must reach the backend, which
        // echoes page 2.
        val page = reply("http_request", """{"path": "/room/api/v1/feed/discover", "query": {"page": 2, "size": 2}}""").data!!
        assertEquals(2, page.getJSONObject("body").getJSONObject("data").getInt("page"))
        reply("http_request", """{"method": "POST", "path": "/user/api/v1/live-module/enter", "body": {"sdk_version": "9.9.9"}}""")
        // The POST body must reach the backend unchanged, as seen in its recorded module entries.
        assertEquals("9.9.9", backend.api.moduleEnters.last().getString("sdk_version"))
        // An unknown path is not a bridge error; the 404 is passed back in httpStatus.
        assertEquals(404, reply("http_request", """{"path": "/nowhere"}""").data!!.getInt("httpStatus"))
        assertEquals(Reply(400, "path required", null), reply("http_request", """{"method": "GET"}"""))
    }

    @Test fun imConnectExisting() {
        // The host-1001 account already has an IM login, so the existing connection is reused.
        val im = reply("im_connectExisting")
        assertEquals(listOf(0, "connected", true, true, "connected"), listOf(im.code, im.message,
            im.data!!.getBoolean("connected"), im.data.get("exists"), im.data.getString("accountState")))
        // An account without IM (the previous one signed in elsewhere): nothing to connect.
        ChatClient("im-demo#live").apply { login("im_501", "elsewhere"); logout() }
        // The old host is detached before re-initializing as host-1003, whose account has no IM.
        SdkRuntime.detachActivity(host)
        initialize("host-1003")
        val none = reply("im_connectExisting")
        // No IM account is still code 0, but the message becomes "unavailable" and both flags are
        // false.
        assertEquals(listOf(0, "unavailable", false, false), listOf(none.code, none.message, none.data!!.getBoolean("connected"), none.data.get("exists")))
    }

    private fun pickImage(deliver: (Activity, Intent) -> Unit): Reply {
        // Without waiting, the dispatcher must have launched ImagePickerActivity by the time the
        // next line reads the started intent.
        val answer = call("user_pickImage", wait = false)
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The picker in turn starts a gallery request; deliver answers that request to play the
        // outcome under test.
        deliver(picker, shadowOf(picker).nextStartedActivityForResult.intent)
        awaitMain("pick") { answer() != null }
        return answer()!!
    }

    @Test fun pickImageCopyOpenUrlPayAndClose() {
        // The source picture is 1200 by 600.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picked = pickImage { picker, request ->
            val uri = Uri.parse("content://gallery.example/1")
            shadowOf(picker.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
            shadowOf(picker).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }.data!!
        assertTrue(File(picked.getString("path")).exists())
        val preview = picked.getString("preview")
        assertTrue(preview.startsWith("data:image/jpeg;base64,"))
        val bytes = Base64.decode(preview.substringAfter(","), Base64.DEFAULT)
        // The preview is re-encoded as JPEG and scaled to 480 by 240, keeping the 2:1 ratio.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { assertEquals(480 to 240, it.width to it.height) }
        val denied = pickImage { picker, request ->
            val uri = Uri.parse("content://gallery.example/2")
            // Reading the picked content throws SecurityException, which the bridge must report as
            // code 40001.
            shadowOf(picker.contentResolver).registerInputStreamSupplier(uri) { throw SecurityException("no access") }
            shadowOf(picker).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }
        assertEquals(40001, denied.code)
        val cancelled = pickImage { picker, request -> shadowOf(picker).receiveResult(request, Activity.RESULT_CANCELED, null) }
        // Cancelling is not an error: code 0 with an empty path.
        assertEquals(listOf(0, ""), listOf(cancelled.code, cancelled.data!!.getString("path")))

        assertEquals(0, reply("system_copyText", """{"text": "room 10001", "label": "room"}""").code)
        assertEquals("room 10001", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // A text of 4097 characters is rejected with 400.
        assertEquals(400, reply("system_copyText", JSONObject().put("text", "x".repeat(4097)).toString()).code)

        // While Robolectric checks activity resolution, an unknown scheme has no handler, so
        // openUrl fails with -1; the check is then turned off so the https start succeeds without
        // a registered browser.
        shadowOf(app).checkActivities(true)
        assertEquals(Reply(-1, "open_url_failed", null), reply("live_openUrl", """{"url": "nothing://here"}"""))
        shadowOf(app).checkActivities(false)
        assertEquals(0, reply("live_openUrl", """{"url": "https://a.example/"}""").code)
        assertEquals("https://a.example/", shadowOf(app).nextStartedActivity.dataString)

        // The URL key is pay_url; without it, the action fails with "url required".
        assertEquals(Reply(400, "url required", null), reply("pay_openH5"))
        assertEquals(0, reply("pay_openH5", """{"pay_url": "https://pay.example/order/7"}""").code)
        // The pay page is started from the host activity, not from the application.
        val pay = shadowOf(host).nextStartedActivity
        assertEquals(PayH5Activity::class.java.name, pay.component!!.className)
        val payPage = Robolectric.buildActivity(PayH5Activity::class.java, pay).setup()
        // The pay page's first content child is the WebView that must have loaded the order URL.
        val payWeb = payPage.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("https://pay.example/order/7", shadowOf(payWeb).lastLoadedUrl)
        // Closing the pay page tells the page that the wallet may have changed.
        val events = CopyOnWriteArrayList<String>()
        // The emitter is swapped here so only events from this point on are captured.
        SdkRuntime.setBridgeEmitter { event, _ -> events += event }
        payPage.get().finish()
        // The page is driven through pause, stop and destroy after finish, which is where
        // wallet_changed is expected.
        payPage.pause().stop().destroy()
        assertTrue("wallet_changed" in events)

        assertEquals(0, reply("app_close").code)
        // app_close finishes the host activity.
        assertTrue(host.isFinishing)
    }

    @Test fun mediaUpload() {
        // The source file is placed in the picker's own folder, the only place uploads are allowed
        // from.
        val source = File(ImagePickerActivity.pickedDir(app).apply { mkdirs() }, "avatar.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // A cache snapshot before the upload lets the test require that no temporary file is left
        // behind.
        val cached = app.cacheDir.list()!!.toSet()
        val data = reply("media_upload", """{"path": "${source.path}", "purpose": "avatar"}""").data!!
        assertTrue(data.getString("path").startsWith("/uploads/501/avatar/"))
        assertEquals(listOf<Byte>(1, 2, 3), backend.api.uploads[data.getString("path")]!!.toList())
        // Uploading must not delete the picked source.
        assertTrue(source.exists())
        assertEquals(cached, app.cacheDir.list()!!.toSet())
        assertEquals(Reply(400, "path required", null), reply("media_upload"))
        assertEquals(Reply(400, "unsupported upload purpose", null), reply("media_upload", """{"path": "${source.path}", "purpose": "video"}"""))
        // localPath is accepted as the key too, and a missing file is reported as not found, not
        // as forbidden.
        assertEquals(Reply(400, "file not found", null), reply("media_upload", """{"localPath": "${source.path}.gone"}"""))
        // Only picked images go up: an app-private file stays, even named through the picker's folder.
        val secret = File(app.cacheDir, "token.xml").apply { writeText("secret") }
        assertEquals(Reply(403, "path not allowed", null), reply("media_upload", """{"path": "${secret.path}"}"""))
        // A path that climbs out of the picker folder with .. is expected to be refused just like
        // the direct one.
        assertEquals(Reply(403, "path not allowed", null), reply("media_upload", """{"path": "${source.parent}/../token.xml"}"""))
    }

    /** An H5 room without the native feed: the page joins and leaves the room itself. */
    @Test fun roomWithoutNativeFeed() {
        val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
        SdkRuntime.setBridgeEmitter { event, data -> events += event to data }
        // auth_getSession is called before joining; only its side effects matter here.
        reply("auth_getSession")
        // Without channel and token, the join is rejected.
        assertEquals(Reply(400, "channel/token required", null), reply("live_joinRoom", """{"roomId": "10002"}"""))
        val join = """{"roomId": "10002", "channel": "ch_10002", "token": "rtc-t", "uid": 501, "hostUid": "9002", "im_app_key": "im-demo#live", "user_id": "im_501"}"""
        assertEquals(0, reply("live_joinRoom", join).code)
        val rtc = SdkRuntime.requireRtc()
        // Both the RTC join and an im_state event naming room 10002 are awaited, since IM joins
        // after RTC.
        awaitMain("joined") { rtc.isJoined() && events.any { it.first == "im_state" && it.second["joinedRoomId"] == "10002" } }
        // A room the page joined itself leaves the container in FEED mode with no room id, while
        // it still reports playing.
        assertEquals(listOf("FEED", "", true), reply("live_getContainerState").data!!.let { listOf(it["mode"], it["roomId"], it["playing"]) })
        assertEquals(Reply(0, "success", null), reply("live_previewStop"))
        // previewStop must pause the RTC preview without leaving the room.
        assertTrue(rtc.isPreviewPaused())
        // Without a native feed coordinator, each of these feed actions is refused with the same
        // 400.
        for (action in listOf("live_switchRoom", "live_seamlessEnter", "live_applyFeedPool", "live_restoreRecommendFeed")) {
            assertEquals(Reply(400, "native feed coordinator missing", null), reply(action, """{"delta": 1}"""))
        }
        assertEquals(Reply(0, "success", null), reply("live_leaveRoom"))
        // Leaving clears both the join flag and the room name.
        assertEquals(listOf(false, null), listOf(rtc.isJoined(), rtc.roomName))
    }

    @Test fun gifts() {
        // The blank URL is skipped, so two of the three entries are preloaded.
        assertEquals(2, reply("gift_preload", """{"urls": ["https://res.example/a.svga", " ", "https://res.example/b.svga"]}""").data!!.getInt("count"))
        val played = reply("gift_play", """{"url": "https://res.example/a.svga", "count": 0, "fullScreen": false}""").data!!
        // A requested count of 0 is reported as one play.
        assertEquals(listOf(true, 1), listOf(played.getBoolean("played"), played.getInt("count")))
        // The second gift is left playing; its reply arrives only once it ends.
        val stopped = call("gift_play", """{"url": "https://res.example/b.svga"}""", wait = false)
        assertEquals(1, giftLayer.childCount)
        assertEquals(0, reply("gift_stop").code)
        // Stopping ends the pending play with played false and empties the gift layer.
        assertEquals(listOf(false, 0), listOf(stopped()!!.data!!.getBoolean("played"), giftLayer.childCount))
    }

    @Test fun metrics() {
        assertEquals(0, reply("metrics_track", """{"name": "page_view", "props": {"page": "home", "n": 2}}""").code)
        val event = AnalyticsService.events.last()
        // Props keep their value types (the int 2 stays an int), and the event carries the
        // runtime's device id.
        assertEquals(listOf("page_view", mapOf("page" to "home", "n" to 2), SdkRuntime.requireMetrics().deviceId()),
            listOf(event.name, event.props, event.deviceId))
        assertEquals(Reply(0, "success", null), reply("metrics_flush"))
    }
}
