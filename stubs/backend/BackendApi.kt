// Stands in for the product's backend HTTP API: auth (signed login, refresh, code login), IM token,
// wallet balance, live-module enter, file upload, client domains, health, room enter and the room
// feed lists. State lives in memory, seeded from stubs/backend/seed.json; replies use the envelope
// {code, message, data}. Every server instance of one BackendStandIn shares this dispatcher.
package stubs.backend

import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

class BackendApi(seed: JSONObject, private val baseUrls: () -> List<String>) : Dispatcher() {
    private val app = seed.getJSONObject("app")
    private val users = seed.getJSONArray("users").objects().associateByTo(LinkedHashMap()) { it.getString("host_uid") }
    private val rooms = seed.getJSONArray("rooms").objects()
    private val maxPageSize = seed.optInt("max_page_size", 20)
    private val sessions = HashMap<String, Session>()
    private val refreshTokens = HashMap<String, JSONObject>()
    private val pools = HashMap<String, List<JSONObject>>()
    private var seq = 0L

    /** Uploaded files by the path the upload reply named (/uploads/{user id}/{purpose}/...). */
    val uploads = HashMap<String, ByteArray>()

    /** Live-module enter records: the request body plus user_id and the h5Version / h5VersionCode headers. */
    val moduleEnters = ArrayList<JSONObject>()

    /** expires_in of the access tokens issued from now on (seconds; the SDK counts 60 s less). */
    @Volatile var tokenLifetimeSec = seed.optInt("token_lifetime_sec", 7200)

    /** The verification code that code login accepts; blank accepts none. */
    @Volatile var loginCode: String = seed.optString("login_code")

    private class Session(val user: JSONObject, var expiresAtMs: Long)

    /** Makes every access token issued so far expired on the server side (the next call gets 401). */
    fun expireTokens() = synchronized(this) { sessions.values.forEach { it.expiresAtMs = 0L } }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val post = request.method == "POST"
        val get = request.method == "GET"
        val room = Regex("/room/api/v1/rooms/(\\d+)/(enter|access-status)").matchEntire(path)
        when {
            post && path == "/user/api/v1/auth/login" -> login(request.json())
            post && path == "/user/api/v1/auth/refresh" -> refresh(request.json())
            get && (path == "/user/api/v1/client/domains" || path.startsWith("/admin-assets/")) -> ok(domains())
            get && path == HEALTH_PATH -> reply(200, JSONObject().put("service", "user").put("status", "ok"))
            get && path.startsWith("/covers/") -> cover(path)
            post && path == "/user/api/v1/auth/code/login" -> authed(request) { codeLogin(request.json()) }
            get && path == "/message/api/v1/im/token" -> authed(request) { user ->
                ok(imFields(user, JSONObject().put("exists", user.optString("im_user_id").isNotBlank())))
            }
            get && path == "/wallet/api/v1/wallet/balance" -> authed(request) { user ->
                ok(JSONObject().put("diamond", user.getLong("diamond")).put("diamond_debt", user.getLong("diamond_debt")))
            }
            post && path == "/user/api/v1/live-module/enter" -> authed(request) { user ->
                val body = request.json()
                if (body.optString("sdk_version").isBlank()) fail(400, 400, "sdk_version required") else {
                    moduleEnters += body.put("user_id", user.getLong("id")).put("h5Version", request.getHeader("h5Version"))
                        .put("h5VersionCode", request.getHeader("h5VersionCode"))
                    ok(JSONObject())
                }
            }
            post && path == "/user/api/v1/files/upload" -> authed(request) { upload(request, it) }
            get && path.startsWith("/room/api/v1/feed/") -> authed(request) { feed(path.removePrefix("/room/api/v1/feed/"), url, it, request) }
            room != null && (if (room.groupValues[2] == "enter") post else get) -> authed(request) { user ->
                val target = rooms.firstOrNull { it.getLong("room_id") == room.groupValues[1].toLong() }
                when {
                    target == null -> fail(200, 6001, "room not found")
                    room.groupValues[2] == "access-status" -> ok(liveAccess(target, user).put("room_id", target.getLong("room_id"))
                        .put("available", target.optBoolean("is_live") && !target.optBoolean("closed")))
                    else -> enter(target, user)
                }
            }
            else -> fail(404, 404, "not found")
        }
    }

    private fun login(body: JSONObject): MockResponse {
        val appId = app.getString("app_id")
        val hostUid = body.optString("host_uid")
        val ts = body.optLong("timestamp")
        if (body.optString("app_id") != appId) return fail(200, 1001, "unknown app_id")
        if (Math.abs(System.currentTimeMillis() / 1000 - ts) > 300) return fail(200, 1003, "timestamp out of range")
        if (body.optString("sign") != hmacHex(app.getString("app_secret"), "$appId\n$hostUid\n$ts")) return fail(200, 1002, "invalid sign")
        val user = users[hostUid] ?: if (hostUid.isNotBlank() && body.optBoolean("auto_register", true)) {
            val id = 600L + users.size
            JSONObject().put("id", id).put("host_uid", hostUid).put("nickname", body.optString("nickname", "LiveUser"))
                .put("diamond", 0).put("diamond_debt", 0).put("im_user_id", "im_$id").also { users[hostUid] = it }
        } else {
            return fail(200, 1004, "user not registered")
        }
        return ok(issue(user))
    }

    private fun refresh(body: JSONObject): MockResponse {
        val user = refreshTokens[body.optString("refresh_token")] ?: return fail(401, 1005, "invalid refresh token")
        return ok(JSONObject().put("access_token", accessToken(user)).put("expires_in", tokenLifetimeSec))
    }

    private fun codeLogin(body: JSONObject): MockResponse {
        val account = listOf("phone", "email", "account").map { body.optString(it).trim() }.firstOrNull { it.isNotEmpty() }
            ?: return fail(200, 400, "account required")
        if (loginCode.isBlank() || body.optString("code").trim() != loginCode) return fail(200, 1006, "invalid verification code")
        val user = users.values.firstOrNull { account == it.optString("phone") || account == it.optString("email") }
            ?: return fail(200, 1007, "account not found")
        val binding = JSONObject().put("phone_bound", user.optString("phone").isNotBlank()).put("email_bound", user.optString("email").isNotBlank())
        return ok(issue(user).put("user", JSONObject().put("id", user.getLong("id")).put("nickname", user.getString("nickname"))
            .put("account_binding", binding)))
    }

    private fun issue(user: JSONObject): JSONObject {
        val refresh = "rt-" + UUID.randomUUID()
        refreshTokens[refresh] = user
        return imFields(user, JSONObject().put("access_token", accessToken(user)).put("refresh_token", refresh)
            .put("expires_in", tokenLifetimeSec).put("appid", app.getString("rtc_app_id")).put("nickname", user.getString("nickname")))
    }

    private fun accessToken(user: JSONObject): String {
        val token = "at-" + UUID.randomUUID()
        sessions[token] = Session(user, System.currentTimeMillis() + tokenLifetimeSec * 1000L)
        return token
    }

    /** IM account fields of [user]; the IM token is renewed a day at a time. No IM account: no fields. */
    private fun imFields(user: JSONObject, into: JSONObject): JSONObject {
        if (user.optString("im_user_id").isBlank()) return into
        val now = System.currentTimeMillis() / 1000
        if (user.optLong("im_expire") <= now) user.put("im_token", "imt-" + UUID.randomUUID()).put("im_expire", now + 86_400)
        return into.put("appkey", app.getString("im_app_key")).put("userId", user.getString("im_user_id"))
            .put("token", user.getString("im_token")).put("token_expire_at", user.getLong("im_expire"))
    }

    private fun upload(request: RecordedRequest, user: JSONObject): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return fail(400, 400, "multipart body required")
        var purpose = "common"
        var file: Pair<String, ByteArray>? = null
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (disposition.contains("name=\"purpose\"")) purpose = part.body.readUtf8()
                if (!disposition.contains("name=\"file\"")) continue
                val name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "file"
                file = name to part.body.readByteArray()
            }
        }
        val (name, bytes) = file ?: return fail(400, 400, "file part required")
        val path = "/uploads/${user.getLong("id")}/$purpose/${++seq}-$name"
        uploads[path] = bytes
        return ok(JSONObject().put("path", path).put("size", bytes.size))
    }

    private fun enter(room: JSONObject, user: JSONObject): MockResponse {
        if (room.optBoolean("closed")) return fail(200, 6002, "room closed")
        val id = room.getLong("room_id")
        room.put("online", room.optLong("online") + 1)
        val im = imFields(user, JSONObject())
        return ok(JSONObject().put("room_id", id).put("rtc_channel", room.getString("rtc_channel")).put("rtc_token", rtcToken(room, user))
            .put("rtc_token_uid", user.getInt("id")).put("rtc_host_uid", room.getInt("rtc_host_uid")).put("im_group_id", "room_$id")
            .put("session_id", ++seq).put("im_app_key", app.getString("im_app_key")).put("im_user_id", im.optString("userId"))
            .put("im_token", im.optString("token")).put("token_expire_at", im.optLong("token_expire_at"))
            .put("online_count", room.getLong("online")).put("live_access", liveAccess(room, user)))
    }

    /** A paid room is allowed only to a user the seed data lists as entitled to it. */
    private fun liveAccess(room: JSONObject, user: JSONObject): JSONObject {
        val paid = room.optString("access_mode") == "paid"
        val entitled = paid && room.getLong("room_id") in user.optJSONArray("entitled_rooms").longs()
        val allowed = !paid || entitled
        return JSONObject().put("access_mode", if (paid) "paid" else "free").put("allowed", allowed).put("final_allowed", allowed)
            .put("entitled", entitled).put("permanent", false).put("reason", if (allowed) "" else "not_entitled")
            .put("next_action", if (allowed) "none" else "purchase").put("offer", room.optJSONObject("offer") ?: JSONObject.NULL)
    }

    /**
     * Pages of rooms: recommend (live rooms by heat; page 1 or an unknown pool_token opens a new pool
     * that later pages read), discover (every room), follow-recommend (live rooms of hosts the user
     * doesn't follow), following (open rooms of followed hosts). page from 1; size capped by the seed.
     */
    private fun feed(kind: String, url: HttpUrl, user: JSONObject, request: RecordedRequest): MockResponse {
        val follows = user.optJSONArray("follows").longs()
        val live = rooms.filter { it.optBoolean("is_live") && !it.optBoolean("closed") }
        val page = (url.queryParameter("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (url.queryParameter("size")?.toIntOrNull() ?: 20).coerceIn(1, maxPageSize)
        var poolToken = ""
        val list = when (kind) {
            "recommend" -> {
                poolToken = url.queryParameter("pool_token").orEmpty()
                pools[poolToken].takeIf { page > 1 } ?: live.sortedByDescending { it.optLong("heat") }
                    .also { poolToken = "pool-${++seq}"; pools[poolToken] = it }
            }
            "discover" -> rooms
            "follow-recommend" -> live.filter { it.getLong("rtc_host_uid") !in follows }
            "following" -> rooms.filter { it.getLong("rtc_host_uid") in follows && !it.optBoolean("closed") }
            else -> return fail(404, 404, "not found")
        }
        val origin = "https://" + request.getHeader("Host")
        val items = list.drop((page - 1) * size).take(size).map { room ->
            JSONObject(room.toString()).apply {
                remove("closed")
                remove("offer")
                put("cover", origin + room.getString("cover"))
                put("rtc_token", rtcToken(room, user))
                put("rtc_token_uid", user.getInt("id"))
            }
        }
        return ok(JSONObject().put("rooms", JSONArray(items)).put("page", page).put("has_more", list.size > page * size)
            .put("pool_token", poolToken))
    }

    /** Client domains (#9, and the CDN copy #10): every instance started so far, in start order. */
    private fun domains(): JSONObject {
        val now = System.currentTimeMillis() / 1000
        val list = JSONArray()
        baseUrls().forEachIndexed { i, base ->
            for (type in listOf("api", "resource", "websocket")) {
                list.put(JSONObject().put("type", type).put("base_url", base).put("health_check_path", HEALTH_PATH).put("priority", i))
            }
        }
        return JSONObject().put("revision", baseUrls().size.toLong()).put("server_time", now).put("expires_at", now + 3600).put("domains", list)
    }

    /** A plain one-colour PNG per room. */
    private fun cover(path: String): MockResponse {
        val id = path.removePrefix("/covers/").removeSuffix(".png").toLongOrNull()
        if (rooms.none { it.getLong("room_id") == id }) return fail(404, 404, "not found")
        val image = BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 90, 160, IntArray(90 * 160) { (id!! * 2654435761L).toInt() and 0xFFFFFF }, 0, 90)
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
    }

    private fun rtcToken(room: JSONObject, user: JSONObject) = "rtc-${room.getLong("room_id")}-${user.getLong("id")}-${UUID.randomUUID()}"

    private inline fun authed(request: RecordedRequest, block: (JSONObject) -> MockResponse): MockResponse {
        val session = sessions[request.getHeader("Authorization")?.removePrefix("Bearer ")] ?: return fail(401, 401, "unauthorized")
        if (System.currentTimeMillis() >= session.expiresAtMs) return fail(401, 401, "token expired")
        return block(session.user)
    }

    private fun ok(data: JSONObject) = reply(200, JSONObject().put("code", 0).put("message", "ok").put("data", data))

    private fun fail(status: Int, code: Int, message: String) =
        reply(status, JSONObject().put("code", code).put("message", message).put("data", JSONObject.NULL))

    private fun reply(status: Int, json: JSONObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(json.toString())

    private fun RecordedRequest.json() = runCatching { JSONObject(body.readUtf8()) }.getOrElse { JSONObject() }

    companion object {
        const val HEALTH_PATH = "/user/healthz"

        fun hmacHex(secret: String, message: String): String {
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
            return mac.doFinal(message.toByteArray()).joinToString("") { "%02x".format(it) }
        }

        private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

        private fun JSONArray?.longs(): Set<Long> = if (this == null) emptySet() else (0 until length()).map { getLong(it) }.toSet()
    }
}
