package app.auth

import app.api.ApiException
import app.bridge.RuntimeWiring
import com.zb.live.sdk.WalletBalance
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import runtime.LiveVersionInfo
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class AuthManagerTest {
    private lateinit var backend: BackendStandIn
    private lateinit var rig: RuntimeWiring
    private val auth get() = rig.auth
    private val store get() = rig.tokenStore
    /**
     * Builds a new object on every read, so a put in one use (as in codeLoginSwitchesAccount)
     * changes only that copy.
     */
    private val bo get() = JSONObject().put("email", "bo@example.com").put("code", "246810")

    @Before fun start() {
        backend = BackendStandIn.start()
        rig = RuntimeWiring(backend)
    }

    @After fun stop() {
        rig.close()
        backend.close()
    }

    /**
     * Writes the given bytes into a new temp file, used as the upload content.
     */
    private fun file(vararg bytes: Byte) = File.createTempFile("upload", ".png").apply { writeBytes(bytes) }

    @Test fun signedLoginOnFirstUse() = runBlocking {
        // The first call has no stored token, so it logs in as user 501 and fills the store with
        // that user's ids and nickname.
        val token = auth.ensureValidAccessToken()!!
        assertEquals(listOf("rtc-demo-app", "im-demo#live", "im_501", "Lina", false),
            listOf(store.agoraAppId, store.chatAppKey, store.chatUserId, store.loginNickname, store.isRecovered))
        val session = auth.buildSessionJson()
        assertEquals(listOf(token, backend.baseUrls[0], backend.baseUrls[0], true), listOf(session.get("accessToken"),
            session.get("apiBaseUrl"), session.get("resourceBaseUrl"), session.get("ready")))
        assertEquals(token, auth.ensureValidAccessToken())
    }

    @Test fun expiredTokenLogsInAgain() = runBlocking {
        backend.api.tokenLifetimeSec = 61 // the SDK counts a token expired 60 s early
        val first = auth.ensureValidAccessToken()!!
        val refresh = store.refreshToken
        // Raised again before the next login, so the new token is still valid at the final
        // isTokenExpired check.
        backend.api.tokenLifetimeSec = 7200
        // With a 61 s lifetime and the 60 s margin, the token counts as expired after about 1 s,
        // so sleeping 1.1 s forces renewal.
        Thread.sleep(1100)
        val second = auth.ensureValidAccessToken()!!
        assertNotEquals(first, second)
        // The refresh token changes here. In recoveredAccountRefreshes it is kept instead.
        assertNotEquals(refresh, store.refreshToken)
        assertFalse(store.isTokenExpired())
    }

    @Test fun recoveredAccountRefreshes() = runBlocking {
        auth.ensureValidAccessToken()
        backend.api.tokenLifetimeSec = 61
        // The code login switches to recovered account 502 with a token that expires after about 1
        // s.
        auth.loginByCode(bo, null)
        backend.api.tokenLifetimeSec = 7200
        val (access, refresh) = store.accessToken to store.refreshToken
        Thread.sleep(1100)
        // For the recovered account, renewal changes the access token but keeps the refresh token
        // and account 502.
        val token = auth.ensureValidAccessToken()!!
        assertNotEquals(access, token)
        assertEquals(listOf(refresh, true, "502"), listOf(store.refreshToken, store.isRecovered, store.recoveredUserId))
    }

    @Test fun unauthorizedUploadRefreshesAndRetriesOnce() = runBlocking {
        auth.ensureValidAccessToken()
        val (access, refresh) = store.accessToken to store.refreshToken
        backend.api.expireTokens()
        val path = auth.uploadFile(file(7), "chat", "image/png", null).getString("path")
        assertArrayEquals(byteArrayOf(7), backend.api.uploads[path])
        // A new access token with the same refresh token shows that one refresh happened before
        // the retried upload succeeded.
        assertNotEquals(access, store.accessToken)
        assertEquals(refresh, store.refreshToken)
    }

    @Test fun codeLoginSwitchesAccount() = runBlocking {
        val noLogin = runCatching { auth.loginByCode(bo, null) }.exceptionOrNull() as ApiException
        assertEquals(listOf(1002, 401), listOf(noLogin.code, noLogin.status))
        auth.ensureValidAccessToken()
        // A wrong code comes back as HTTP 200 with business code 1006 and leaves the account
        // unrecovered.
        val wrong = runCatching { auth.loginByCode(bo.put("code", "000000"), null) }.exceptionOrNull() as ApiException
        assertEquals(listOf(1006, 200, false), listOf(wrong.code, wrong.status, store.isRecovered))
        val reply = auth.loginByCode(bo, null)
        val session = reply.getJSONObject("session")
        assertEquals(listOf("502", store.accessToken, true), listOf(session.get("userId"), session.get("accessToken"), store.isRecovered))
        assertEquals(mapOf("id" to 502, "nickname" to "Bo"), reply.getJSONObject("user").let { mapOf("id" to it.get("id"), "nickname" to it.get("nickname")) })
        assertEquals(listOf("im_502", "Bo"), listOf(store.chatUserId, store.loginNickname))
        assertEquals(WalletBalance(80, 15), auth.fetchWalletBalance())
    }

    @Test fun recoveredLoginSurvivesANewTokenStore() = runBlocking {
        auth.ensureValidAccessToken()
        auth.loginByCode(bo, null)
        // A new TokenStore restored with the same ids reads back the recovered session. Restored
        // with a different second id, it finds no access token.
        val again = TokenStore(rig.context).apply { restore("app-demo-01", "host-1001") }
        assertEquals(listOf(store.accessToken, store.refreshToken, true, "502", "im_502", false),
            listOf(again.accessToken, again.refreshToken, again.isRecovered, again.recoveredUserId, again.chatUserId, again.isTokenExpired()))
        assertFalse(TokenStore(rig.context).apply { restore("app-demo-01", "host-1002") }.hasAccessToken())
    }

    @Test fun imToken() = runBlocking {
        val im = auth.fetchImToken()!!
        assertEquals(AuthManager.ImTokenResult(true, "im-demo#live", "im_501", store.chatToken, store.chatTokenExpireAt), im)
        // expireAt is in seconds, so it is compared against the current milliseconds divided by
        // 1000.
        assertTrue(im.expireAt > System.currentTimeMillis() / 1000)
    }

    @Test fun walletBalance() = runBlocking {
        assertEquals(WalletBalance(1200, 0), auth.fetchWalletBalance())
        assertThrows(IllegalArgumentException::class.java) { WalletBalance.fromJson(JSONObject().put("diamond", 3)) }
        // Makes the runBlocking body return Unit instead of the thrown exception, because a JUnit
        // test method must return void.
        Unit
    }

    @Test fun liveModuleEnterSendsTheVersionHeaders() = runBlocking {
        // Records the sdk version, the H5 version under two keys, the version code as a string,
        // and user 501.
        assertTrue(auth.recordLiveModuleEnter(LiveVersionInfo("1.6.1", "2.3.0", 23)))
        val record = backend.api.moduleEnters.single()
        assertEquals(listOf("1.6.1", "2.3.0", "2.3.0", "23", 501L), listOf(record.get("sdk_version"),
            record.get("h5_resource_version"), record.get("h5Version"), record.get("h5VersionCode"), record.getLong("user_id")))
    }

    @Test fun fileUploadSendsThePurpose() = runBlocking {
        val reply = auth.uploadFile(file(1, 2, 3), "avatar", "image/png", null)
        // Stored upload paths are grouped by user id and purpose.
        assertTrue(reply.getString("path").startsWith("/uploads/501/avatar/"))
        assertArrayEquals(byteArrayOf(1, 2, 3), backend.api.uploads[reply.getString("path")])
    }

    @Test fun requestPassthroughKeepsTheHttpStatus() = runBlocking {
        auth.ensureValidAccessToken()
        val page = auth.request("GET", "/room/api/v1/feed/discover", query = JSONObject().put("size", 2))
        assertEquals(listOf(200, 0, 2), listOf(page.get("_httpStatus"), page.get("code"), page.getJSONObject("data").getJSONArray("rooms").length()))
        // An unknown path does not throw. Its reply carries 404 as both _httpStatus and code.
        val missing = auth.request("POST", "/room/api/v1/nothing", body = JSONObject().put("a", 1))
        assertEquals(listOf(404, 404), listOf(missing.get("_httpStatus"), missing.get("code")))
    }
}
