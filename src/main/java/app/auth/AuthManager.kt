/*
 * Gets and renews an access token for the configured app id and host uid, then makes authenticated
 * calls to the user, message, wallet, live-module and file endpoints. Two ApiClient instances read
 * the same token store: apiClient adds the user API prefix to the base URL, and resourceApiClient
 * uses the bare base URL with full paths. Most public calls first go through
 * ensureValidAccessToken. Under authMutex it runs the login hook, refreshes or logs in as needed,
 * and records ready and lastError. loginByCode replaces the stored login with a recovered one
 * under the same mutex, and buildSessionJson reports the resulting state.
 */
package app.auth

import app.api.ApiClient
import app.api.ApiException
import app.api.FailedConfig
import app.log.Logger
import runtime.LiveVersionInfo
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.WalletBalance
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.io.File
import java.nio.charset.StandardCharsets
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.cancellation.CancellationException

/**
 * 认证管理器。
 */
internal class AuthManager(
    private val config: LiveConfig,
    private val tokenStore: TokenStore,
    private val baseUrlProvider: () -> String,
    private val resourceBaseUrlProvider: () -> String,
    private val loginHook: (suspend () -> Unit)?,
    private val beforeRequest: (() -> Unit)?,
    /**
     * 登录成功（含验证码切换账号）后执行的旁路任务。
     */
    private val onAfterLogin: (() -> Unit)?,
    /**
     * 验证码切换账号成功后执行的清理回调。
     */
    private val onLogout: (() -> Unit)?,
    private val configProvider: (() -> FailedConfig)?,
    private val retryPredicate: ((FailedConfig, Long) -> Boolean)?,
) {
    /**
     * Holds the reason for the most recent failure. It is reset to null whenever a token check or
     * a code login succeeds.
     */
    @Volatile
    private var lastError: String? = null

    /**
     * Stores the outcome of the last token check or code login. It is not recomputed when tokens
     * expire later, so buildSessionJson can report a stale true.
     */
    @Volatile
    private var ready: Boolean = false

    /**
     * Serialises token checks, code login and post-401 refreshes so that concurrent callers never
     * log in or refresh twice at once. Kotlin's Mutex is not reentrant, so nothing that runs while
     * it is held may call ensureValidAccessToken.
     */
    private val authMutex = Mutex()

    /**
     * trimEnd keeps a single slash before the prefix whether or not the configured base ends with
     * '/'.
     */
    private val apiClient = ApiClient(
        baseUrlProvider = { baseUrlProvider().trimEnd('/') + "/user/api/v1" },
        accessTokenProvider = { tokenStore.getAccessToken() },
        beforeRequest = beforeRequest,
        // 登录配置的 baseUrl 同样补上 `/user/api/v1` 前缀。
        configProvider = configProvider?.let { provider ->
            {
                // The provider is read again on every call, so changes to the login config take
                // effect without rebuilding the client.
                val current = provider()
                current.copy(baseUrl = current.baseUrl.trimEnd('/') + "/user/api/v1")
            }
        },
        retryPredicate = retryPredicate,
    )

    // 直接挂在 baseUrl 上、不带 `/user/api/v1` 前缀的客户端
    private val resourceApiClient = ApiClient(
        baseUrlProvider = { baseUrlProvider().trimEnd('/') },
        accessTokenProvider = { tokenStore.getAccessToken() },
        beforeRequest = beforeRequest,
        configProvider = configProvider,
        retryPredicate = retryPredicate,
    )

    /**
     * Passes null, so any login this triggers leaves auto_register out of the request body.
     */
    suspend fun ensureValidAccessToken(): String? {
        return ensureValidAccessToken(null)
    }

    /**
     * 确保当前存在未过期的 access token。
     *
     * Token 缺失或过期时：恢复登录态（[TokenStore.isRecovered]）走刷新令牌，否则重新登录。
     * 失败时记录原因、重置就绪标记并返回 null；非恢复登录态下同时清空本地 Token。
     */
    suspend fun ensureValidAccessToken(autoRegister: Boolean?): String? {
        // Everything, including the hook, runs under the lock, so a second caller waits and then
        // sees the tokens the first caller stored.
        authMutex.withLock {
            try {
                // 先执行登录前 hook。
                loginHook?.invoke()
                // A usable token skips both refresh and login. Only the login hook runs in that
                // case.
                if (!tokenStore.hasAccessToken() || tokenStore.isTokenExpired()) {
                    if (tokenStore.isRecovered()) {
                        refreshOrSilentLogin()
                    } else {
                        login(autoRegister)
                    }
                }
                // Readiness is rechecked from the store rather than assumed from a successful
                // call, so a saved token that is already expired still yields null.
                ready = tokenStore.hasAccessToken() && !tokenStore.isTokenExpired()
                lastError = if (ready) null else "login failed"
                return if (ready) tokenStore.getAccessToken() else null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A recovered login keeps its tokens after a failure. Any other login is wiped, so
                // the next call starts a fresh signed login.
                if (!tokenStore.isRecovered()) {
                    tokenStore.clear()
                }
                lastError = e.message ?: "login failed"
                ready = false
                Logger.d(TAG, "ensureValidAccessToken failed", e)
                return null
            }
        }
    }

    /**
     * Returns null both when no token can be obtained and when the request or its parsing fails.
     * Callers cannot tell these cases apart.
     */
    suspend fun fetchImToken(): ImTokenResult? {
        val token = ensureValidAccessToken()
        if (token.isNullOrBlank()) return null
        return try {
            val resp = resourceApiClient.get("/message/api/v1/im/token", auth = true)
            // Each field accepts several response key spellings. appKey falls back to the stored
            // chat app key, and the string fields fall back to "".
            ImTokenResult(
                exists = LoginParser.readBoolean(resp, "exists"),
                appKey = LoginParser.getString(resp, "appkey", "app_key") ?: tokenStore.getChatAppKey(),
                userId = LoginParser.getString(resp, "userId", "user_id") ?: "",
                token = LoginParser.getString(resp, "token", "im_token") ?: "",
                expireAt = LoginParser.getInt(resp, "expire", "token_expire_at", "expire_at", "expires_at"),
            )
        } catch (e: Throwable) {
            Logger.v(TAG, "fetchImToken failed: ${e.message}")
            null
        }
    }

    /**
     * 拉取当前登录用户的钱包余额。
     *
     * 请求前先经过 [ensureValidAccessToken] 确认 Token 可用，取不到可用 Token 时抛 [ApiException]。
     */
    suspend fun fetchWalletBalance(): WalletBalance {
        // Passing false means that a login triggered here sends auto_register=false.
        val token = ensureValidAccessToken(false)
        if (token.isNullOrBlank()) {
            // The failure is reported with code -1 and the reason stored by the token check.
            throw ApiException(-1, lastError ?: "authentication failed")
        }
        val resp = resourceApiClient.get("/wallet/api/v1/wallet/balance", auth = true)
        return WalletBalance.fromJson(resp)
    }

    /** 最近一次登录/鉴权失败时沉淀的原因，没有则为 null。 */
    fun getLastError(): String? = lastError

    /**
     * 验证码登录，端点 `/user/api/v1/auth/code/login`。
     *
     * 响应 `data` 解析后通过 [TokenStore.saveRecoveredLogin] 写入，
     * 并清掉 apiClient / resourceApiClient 既有 access token 缓存。
     */
    suspend fun loginByCode(
        body: JSONObject,
        versionInfo: LiveVersionInfo?,
    ): JSONObject {
        // Runs under authMutex so that a concurrent token check cannot overwrite the account being
        // switched in.
        return authMutex.withLock {
            // 仅在已有可用登录态且 token 未过期时允许调用。
            if (!tokenStore.hasAccessToken() || tokenStore.isTokenExpired()) {
                throw ApiException(1002, "当前账号登录状态不可用", 401)
            }
            val resp = resourceApiClient.request(
                method = "POST",
                path = "/user/api/v1/auth/code/login",
                body = body,
                auth = true,
                versionInfo = versionInfo,
            )
            // A missing _httpStatus reads as 0, which falls outside 200..299 and is treated as a
            // failure.
            val statusCode = resp.optInt("_httpStatus", 0)
            val businessCode = resp.optInt("code", -1)
            if (statusCode !in 200..299 || businessCode != 0) {
                // A positive business code wins; otherwise the HTTP status is used. For example,
                // HTTP 401 with no code gives 401, HTTP 200 with code 2001 gives 2001, and HTTP
                // 200 with code 0 passes.
                val errorCode = if (businessCode > 0) businessCode else statusCode
                val message = resp.optString("message", "验证码登录失败")
                throw ApiException(errorCode, message, statusCode)
            }
            val data = resp.optJSONObject("data")
                ?: throw ApiException(500, "验证码登录响应缺少账号资料", statusCode)
            val parsed = LoginParser.parseLoginResponse(data)
            // Stores the parsed login as a recovered login. From then on ensureValidAccessToken
            // refreshes instead of logging in, and failures keep the stored tokens.
            tokenStore.saveRecoveredLogin(parsed, config.appId, config.hostUid)
            // 丢弃旧 access token 缓存，避免下一笔请求打到旧账号。
            apiClient.clear()
            resourceApiClient.clear()
            ready = true
            lastError = null
            // Each callback is guarded on its own, so a failing cleanup does not skip the
            // post-login task or fail the switch.
            try {
                onLogout?.invoke()
            } catch (e: Throwable) {
                Logger.v(TAG, "post-switch cleanup failed: ${e.message}")
            }
            // 与登录流程一致，执行 post-login 副作用。
            try {
                onAfterLogin?.invoke()
            } catch (e: Throwable) {
                Logger.v(TAG, "post-switch side effect failed: ${e.message}")
            }
            // getJSONObject throws if data has no user object. This happens after the new login
            // has already been saved.
            JSONObject()
                .put("session", buildSessionJson())
                .put("user", data.getJSONObject("user"))
        }
    }

    /**
     * Carries the IM credentials. Unlike login, a missing expiry key here is read with the
     * non-null getInt.
     */
    data class ImTokenResult(
        val exists: Boolean,
        val appKey: String,
        val userId: String,
        val token: String,
        val expireAt: Int,
    )

    /**
     * Sends with auth=true without first running ensureValidAccessToken, so it uses whatever token
     * is currently stored.
     */
    fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        query: JSONObject? = null,
        versionInfo: LiveVersionInfo? = null,
    ): JSONObject {
        return resourceApiClient.request(method, path, body, query, auth = true, versionInfo = versionInfo)
    }

    /**
     * Both clients delegate to cancelAll through the private clear extension below.
     */
    fun clear() {
        apiClient.clear()
        resourceApiClient.clear()
    }

    /**
     * Performs the signed first login and stores the token and chat fields. It must run under
     * authMutex or within refreshOrSilentLogin.
     */
    private fun login(autoRegister: Boolean? = null) {
        // Uses a timestamp in seconds. The same ts value goes into both the signature and the
        // body, so they match.
        val ts = System.currentTimeMillis() / 1000
        val sign = Signer.sign(config.appSecret, config.appId, config.hostUid, ts)
        val body = JSONObject()
            .put("app_id", config.appId)
            .put("host_uid", config.hostUid)
            .put("timestamp", ts)
            .put("sign", sign)
            .put("nickname", "LiveUser")
        // When autoRegister is null the key is omitted entirely rather than sent as null.
        if (autoRegister != null) {
            body.put("auto_register", autoRegister)
        }

        // The call is unauthenticated because the signature takes the place of a token. getString
        // and getInt throw if a token field is missing, which the caller's catch then turns into a
        // failure.
        val resp = apiClient.post("/auth/login", body, auth = false)
        val accessToken = resp.getString("access_token")
        val refresh = resp.getString("refresh_token")
        val expiresIn = resp.getInt("expires_in")
        tokenStore.saveLogin(
            accessToken = accessToken,
            refreshToken = refresh,
            expiresIn = expiresIn,
            // 登录响应字段兼容多种命名（appid/app_id、appkey/app_key、userId/user_id、token/im_token），逐一回退。
            agoraAppId = LoginParser.getString(resp, "appid", "app_id"),
            chatAppKey = LoginParser.getString(resp, "appkey", "app_key"),
            chatUserId = LoginParser.getString(resp, "userId", "user_id"),
            chatToken = LoginParser.getString(resp, "token", "im_token"),
            chatTokenExpireAt = LoginParser.getIntOrNull(resp, "expire", "token_expire_at", "expire_at", "expires_at"),
            // nickname 兜底：登录响应字段 nickname 缺失时回退到本轮请求透传的 "LiveUser"。
            loginNickname = LoginParser.resolveNickname(resp, "LiveUser"),
        )
        // Logs only whether an Agora app id exists, not its value.
        Logger.i(TAG, "login ok agoraAppId=${tokenStore.getAgoraAppId().isNotEmpty()} chatUserId=${tokenStore.getChatUserId()}")
        // 登录成功后触发一次 post-login 副作用
        try {
            onAfterLogin?.invoke()
        } catch (e: Throwable) {
            Logger.v(TAG, "post-login side effect failed: ${e.message}")
        }
    }

    /**
     * 上报进入直播模块（`POST /live-module/enter`，携带 SDK 与 H5 资源版本）。
     * 需登录（Access Token）；失败时返回 false。
     */
    suspend fun recordLiveModuleEnter(versionInfo: LiveVersionInfo): Boolean {
        // Any failure apart from cancellation returns false, so reporting entry never breaks the
        // caller.
        return try {
            val token = ensureValidAccessToken()
            if (token.isNullOrBlank()) {
                false
            } else {
                val body = JSONObject()
                    .put("sdk_version", versionInfo.sdkVersion)
                    .put("h5_resource_version", versionInfo.h5ResourceVersion)
                apiClient.post("/live-module/enter", body, auth = true, versionInfo = versionInfo)
                true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.v(TAG, "recordLiveModuleEnter failed: ${e.message}")
            false
        }
    }

    /**
     * Callers must hold authMutex. From ensureValidAccessToken it is reached only in recovered
     * state, but uploadFile can reach it in either state.
     */
    private fun refreshOrSilentLogin() {
        val refresh = tokenStore.getRefreshToken()
        // With no refresh token, a recovered login fails with 1002/401. Any other login is cleared
        // and logged in again.
        if (refresh.isNullOrBlank()) {
            if (tokenStore.isRecovered()) {
                // 恢复登录态缺少 refreshToken 时不走首次登录，直接报错。
                throw ApiException(1002, "找回账号登录已过期，请稍后重试", 401)
            } else {
                tokenStore.clear()
                login()
            }
            return
        }

        try {
            val body = JSONObject().put("refresh_token", refresh)
            val resp = apiClient.post("/auth/refresh", body, auth = false)
            // Replaces only the access token and its expiry. The refresh token and chat fields
            // stay as stored.
            tokenStore.updateAccessToken(resp.getString("access_token"), resp.getInt("expires_in"))
            Logger.i(TAG, "token refreshed")
        } catch (e: ApiException) {
            // Only an ApiException leads to a silent login. Other exceptions from the refresh
            // propagate to the caller.
            if (tokenStore.isRecovered()) {
                // 恢复登录态下不静默重登，直接抛出
                throw e
            }
            Logger.v(TAG, "refresh failed, silent login: ${e.message}")
            tokenStore.clear()
            login()
        }
    }

    /**
     * Builds the session snapshot from current state. Missing tokens or errors become "", and
     * recommendEnabled is always false.
     */
    fun buildSessionJson(): JSONObject {
        val session = JSONObject()
            .put("accessToken", tokenStore.getAccessToken() ?: "")
            .put("apiBaseUrl", baseUrlProvider().trimEnd('/'))
            .put("resourceBaseUrl", resourceBaseUrlProvider().trimEnd('/'))
            .put("appId", config.appId)
            .put("hostUid", config.hostUid)
            .put("nickname", tokenStore.getLoginNickname())
            .put("ready", ready)
            .put("lastError", lastError ?: "")
            .put("debuggable", config.debuggable)
            .put("seamlessEnter", config.seamlessEnter)
            .put("recommendEnabled", false)
        if (tokenStore.isRecovered()) {
            session.put("userId", tokenStore.getRecoveredUserId())
            // If the stored user JSON does not parse, the user key is left out rather than failing
            // the whole session.
            val userJson = runCatching { JSONObject(tokenStore.getRecoveredUserJson()) }.getOrNull()
            if (userJson != null) session.put("user", userJson)
        }
        return session
    }

    /**
     * Retries the upload at most once, and only after a 401 given as either the error code or the
     * HTTP status.
     */
    suspend fun uploadFile(file: File, purpose: String, mimeType: String, versionInfo: LiveVersionInfo?): JSONObject {
        val token = ensureValidAccessToken()
        if (token.isNullOrBlank()) {
            throw ApiException(401, lastError ?: "authentication failed", 401)
        }
        // Remembers which token the first attempt used.
        val uploadToken = tokenStore.getAccessToken()
        try {
            return apiClient.upload("/files/upload", file, purpose, mimeType, auth = true, versionInfo)
        } catch (e: ApiException) {
            if (e.code == 401 || (e.status == 401)) {
                authMutex.withLock {
                    // Refreshes only if no other coroutine has already replaced the token since
                    // the upload began. This avoids a second refresh that would discard a token
                    // that was just issued.
                    if (uploadToken == tokenStore.getAccessToken()) {
                        refreshOrSilentLogin()
                    }
                }
                // The retry is outside the lock, and a second 401 is thrown to the caller.
                return apiClient.upload("/files/upload", file, purpose, mimeType, auth = true, versionInfo)
            }
            throw e
        }
    }


    /**
     * Each call also serves as the AuthManager log tag holder.
     */
    companion object Signer {
        private const val TAG = "AuthManager"

        /**
         * Computes HMAC-SHA256 over UTF-8 "appId\nhostUid\ntimestamp" with the secret as key. For
         * example, appId "a", hostUid "h" and ts 100 sign "a\nh\n100". The 32 bytes become 64
         * lowercase hex characters.
         */
        fun sign(secret: String, appId: String, hostUid: String, timestamp: Long): String {
            val message = "$appId\n$hostUid\n$timestamp"
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(secret.toByteArray(StandardCharsets.UTF_8), "HmacSHA256"))
            val raw = mac.doFinal(message.toByteArray(StandardCharsets.UTF_8))
            // 小写十六进制
            return raw.joinToString("") { "%02x".format(it) }
        }
    }

}

// Named-argument forms of the Java ApiClient and TokenStore calls above; each maps positionally
// onto the Java method.
private fun ApiClient(
    baseUrlProvider: () -> String,
    accessTokenProvider: () -> String?,
    beforeRequest: (() -> Unit)?,
    configProvider: (() -> FailedConfig)?,
    retryPredicate: ((FailedConfig, Long) -> Boolean)?,
): ApiClient = ApiClient(
    baseUrlProvider, accessTokenProvider, null, beforeRequest, configProvider, retryPredicate,
    ApiClient.clientFactory.create(),
)

/**
 * Passes null as the middle argument of the three-argument member get.
 */
private fun ApiClient.get(path: String, auth: Boolean): JSONObject =
    get(path, null, auth)

/**
 * Forwards the same four arguments in the same order, with versionInfo defaulting to null.
 */
private fun ApiClient.post(
    path: String,
    body: JSONObject,
    auth: Boolean,
    versionInfo: LiveVersionInfo? = null,
): JSONObject = post(path, body, auth, versionInfo)

/**
 * Passes the upload arguments through unchanged and in order.
 */
private fun ApiClient.upload(
    path: String,
    file: File,
    purpose: String,
    mimeType: String,
    auth: Boolean,
    versionInfo: LiveVersionInfo?,
): JSONObject = upload(path, file, purpose, mimeType, auth, versionInfo)

/**
 * Passes query before body, and false between auth and versionInfo, to the seven-argument member
 * request.
 */
private fun ApiClient.request(
    method: String,
    path: String,
    body: JSONObject? = null,
    query: JSONObject? = null,
    auth: Boolean,
    versionInfo: LiveVersionInfo?,
): JSONObject = request(method, path, query, body, auth, false, versionInfo)

/**
 * clear has no behaviour of its own; it delegates to cancelAll.
 */
private fun ApiClient.clear() = cancelAll()

/**
 * Forwards all nine login fields positionally in the declared order. The nullable chat fields are
 * passed through as they are.
 */
private fun TokenStore.saveLogin(
    accessToken: String,
    refreshToken: String,
    expiresIn: Int,
    agoraAppId: String?,
    chatAppKey: String?,
    chatUserId: String?,
    chatToken: String?,
    chatTokenExpireAt: Int?,
    loginNickname: String?,
) = saveLogin(
    accessToken, refreshToken, expiresIn, agoraAppId, chatAppKey, chatUserId, chatToken,
    chatTokenExpireAt, loginNickname,
)
