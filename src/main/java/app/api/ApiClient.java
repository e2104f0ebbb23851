/*
 * Sends blocking HTTP calls to a gateway and turns its `{code,message,data}` replies into either
 * the `data` object or an ApiException. `get`, `post` and `request` take the base address from the
 * current config snapshot. They build the URL, add a bearer token when asked, and tag the request
 * with version info for HeaderInterceptor. `execute` runs the call and may re-send a failed GET
 * once to a newer config's host. The reply is parsed, logged and passed to `unwrapData`. `upload`
 * does the same for multipart files on the long-timeout client. `cancelAll` bumps the shared
 * `authGeneration` counter so that any `execute` still running stops retrying.
 */
package app.api;

import app.log.Logger;
import runtime.LiveVersionInfo;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 发起同步 HTTP 调用并解包通用 `{code,message,data}` 响应。
 * 除非另有说明，所有方法都会阻塞调用线程以完成网络请求。
 */
public final class ApiClient {
    // 所有 ApiClient 实例共享的默认客户端工厂
    public static final ClientFactory clientFactory = new ClientFactory();

    /**
     * Invoked on each request, so a change in the returned address takes effect on the next call.
     */
    public final Function0<String> baseUrlProvider;
    /**
     * Read only when `auth` is true; a null or blank token means no Authorization header is sent.
     */
    public final Function0<String> tokenProvider;
    public final Function0<Unit> onUnauthorized;
    public final Function0<Unit> beforeRequest;
    public final Function0<FailedConfig> configProvider;
    /**
     * Given the failing config and a wait budget in milliseconds; true asks `execute` to try a
     * re-send. When null, config retries never happen.
     */
    public final Function2<FailedConfig, Long, Boolean> retryPredicate;
    public final MediaType jsonMediaType;
    public final AtomicLong authGeneration;
    /**
     * Carries the header, logging and listener hooks; `longTimeoutClient` is built from it.
     */
    public final OkHttpClient client;
    public final OkHttpClient longTimeoutClient;

    /** 传给 retryPredicate 的最长等待时间（毫秒）。 */
    private static final long MAX_RETRY_TIMEOUT_MILLIS = 8000L;

    /** 客户端未设置 callTimeout 时使用的默认总时长（毫秒）。 */
    private static final long DEFAULT_CALL_TIMEOUT_MILLIS = 35000L;

    // 创建带默认超时设置的基础客户端
    public static final class ClientFactory {
        /**
         * Stateless; one shared instance serves every ApiClient built with the string constructor.
         */
        public ClientFactory() {
        }

        public final OkHttpClient create() throws KeyManagementException, KeyStoreException,
                NoSuchAlgorithmException, NoSuchProviderException {
            // The 35 s call timeout matches DEFAULT_CALL_TIMEOUT_MILLIS, which `execute` falls
            // back to when a client has no call timeout.
            return new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .callTimeout(35, TimeUnit.SECONDS)
                    .build();
        }
    }

    /**
     * 使用固定基础地址和默认客户端。
     */
    public ApiClient(final String baseUrl,
                     final Function0<String> tokenProvider,
                     final Function0<Unit> onUnauthorized,
                     final Function0<Unit> beforeRequest) throws KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException {
        // Passes null for configProvider and retryPredicate. As a result, `getConfig` always falls
        // back to the fixed address with zero ids, and `execute` never re-sends a request.
        this(new BaseUrlProvider(baseUrl), tokenProvider, onUnauthorized, beforeRequest, null, null, clientFactory.create());
    }

    /**
     * @param baseUrlProvider 返回网关基础地址
     * @param tokenProvider 返回 API 调用可用的 Bearer token
     * @param onUnauthorized 收到 401 后、重试前调用
     * @param beforeRequest 在发 HTTP 之前执行的钩子
     * @param configProvider 为每次请求提供当前配置快照
     * @param retryPredicate 请求失败后判断是否在刷新配置后重试
     * @param httpClient 两个客户端均基于它构建
     */
    public ApiClient(final Function0<String> baseUrlProvider,
                     final Function0<String> tokenProvider,
                     final Function0<Unit> onUnauthorized,
                     final Function0<Unit> beforeRequest,
                     final Function0<FailedConfig> configProvider,
                     final Function2<? super FailedConfig, ? super Long, Boolean> retryPredicate,
                     final OkHttpClient httpClient) throws KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException {
        Intrinsics.checkNotNullParameter(baseUrlProvider, "baseUrlProvider");
        Intrinsics.checkNotNullParameter(tokenProvider, "tokenProvider");
        Intrinsics.checkNotNullParameter(httpClient, "httpClient");
        this.baseUrlProvider = baseUrlProvider;
        this.tokenProvider = tokenProvider;
        this.onUnauthorized = onUnauthorized;
        this.beforeRequest = beforeRequest;
        this.configProvider = configProvider;
        this.retryPredicate = (Function2<FailedConfig, Long, Boolean>) retryPredicate;
        // 请求体使用的 JSON MediaType
        this.jsonMediaType = MediaType.Companion.parse("application/json; charset=utf-8");
        // cancelAll 时递增，用于在重试前检测取消
        this.authGeneration = new AtomicLong(0L);

        // The header interceptor runs once per call as an application interceptor. The logging one
        // is a network interceptor, so it sees the final headers, including the platform headers
        // and the token.
        Interceptor headerInterceptor = new HeaderInterceptor();
        Interceptor loggingInterceptor = new LoggingInterceptor();
        // A new listener is chosen per call from the request's RequestTag, so each `execute`
        // attempt gets its own event record.
        EventListener.Factory eventListenerFactory = ApiClient::listenerFromTag;

        // `newBuilder` shares the connection pool and dispatcher with `httpClient`.
        // `longTimeoutClient` is derived from this client, so it shares them too, and `cancelAll`
        // reaches calls on both.
        this.client = httpClient.newBuilder()
                .addInterceptor(headerInterceptor)
                .addNetworkInterceptor(loggingInterceptor)
                .eventListenerFactory(eventListenerFactory)
                .build();

        // 上传等耗时请求使用的长超时客户端
        this.longTimeoutClient = this.client.newBuilder()
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .callTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Returns the tag stored under RequestTag.class when it is an EventListener; otherwise returns
     * EventListener.NONE, which records nothing.
     */
    public static final EventListener listenerFromTag(Call call) {
        Object tag = call.request().tag(RequestTag.class);
        return tag instanceof EventListener ? (EventListener) tag : EventListener.NONE;
    }

    /**
     * @param allowConfigRetry 为 false 时请求失败直接抛出，不尝试在配置切换后重试
     */
    public final Response execute(final OkHttpClient httpClient, final Request request, final FailedConfig config, final boolean allowConfigRetry) throws IOException {
        // The generation is captured before the first attempt; a later mismatch means `cancelAll`
        // ran during this call.
        final long generation = this.authGeneration.get();
        boolean retried = false;
        // The per-call tag collects attempt data that RetryPolicy reads after a failure.
        RequestTag eventListener = new RequestTag();
        Request taggedRequest = request.newBuilder()
                .tag(RequestTag.class, eventListener)
                .build();
        Call call = httpClient.newCall(taggedRequest);
        long startedAtNanos = System.nanoTime();
        // OkHttp reports 0 when no call timeout is set; the fallback keeps the remaining-time
        // maths from starting at zero.
        long callTimeoutMillis = httpClient.callTimeoutMillis();
        if (callTimeoutMillis <= 0L) {
            callTimeoutMillis = DEFAULT_CALL_TIMEOUT_MILLIS;
        }

        // The loop runs at most twice: the first call, then one re-send. Each failing check throws
        // the exception caught in the current pass, so a failed re-send throws its own error.
        while (true) {
            try {
                return call.execute();
            } catch (IOException firstFailure) {
                if (!allowConfigRetry) {
                    throw firstFailure;
                }
                // 只重试一次，重试请求再次失败时直接抛出
                if (retried) {
                    throw firstFailure;
                }

                Function2<FailedConfig, Long, Boolean> predicate = this.retryPredicate;
                if (predicate == null) {
                    throw firstFailure;
                }

                // RetryPolicy judges the exception together with the tag's attempt info and
                // whether the call was cancelled.
                if (!RetryPolicy.INSTANCE.isRetryable(firstFailure, eventListener.attempt(), call.isCanceled())) {
                    throw firstFailure;
                }

                // 期间调用过 cancelAll 时不再重试
                if (generation != this.authGeneration.get()) {
                    throw firstFailure;
                }

                if (Thread.currentThread().isInterrupted()) {
                    throw firstFailure;
                }

                // Example: with a 35000 ms budget and 30000 ms already spent, the predicate gets
                // 5000. With 2000 ms spent, 33000 is capped to 8000. The value can be zero or
                // negative once the budget is used up.
                boolean retryAllowed;
                try {
                    // 等待预算为剩余调用时长，最多 MAX_RETRY_TIMEOUT_MILLIS
                    long retryTimeoutMillis = RangesKt.coerceAtMost(remainingTimeout(callTimeoutMillis, startedAtNanos), MAX_RETRY_TIMEOUT_MILLIS);
                    retryAllowed = predicate.invoke(config, retryTimeoutMillis);
                } catch (Exception e) {
                    // 只把 IOException 视为不重试，其他异常照常抛出
                    if (!(e instanceof IOException)) {
                        // Rethrown unchanged, so a failing predicate surfaces its own error rather
                        // than the network failure.
                        throw e;
                    }
                    retryAllowed = false;
                }

                if (!retryAllowed) {
                    throw firstFailure;
                }

                // The method check comes after the predicate, so the predicate is consulted for
                // every method but only a GET is re-sent.
                if (!Intrinsics.areEqual(request.method(), "GET")) {
                    throw firstFailure;
                }

                // Checked again because the predicate may have waited, and `cancelAll` could have
                // run in the meantime.
                if (generation != this.authGeneration.get()) {
                    throw firstFailure;
                }

                if (call.isCanceled()) {
                    throw firstFailure;
                }

                if (Thread.currentThread().isInterrupted()) {
                    throw firstFailure;
                }

                // A fresh snapshot is read; re-sending only makes sense if the config now points
                // somewhere other than the config that failed.
                FailedConfig currentConfig = this.getConfig();
                if (StringsKt.isBlank(currentConfig.baseUrl())) {
                    throw firstFailure;
                }
                if (Intrinsics.areEqual(currentConfig.configId(), config.configId())) {
                    throw firstFailure;
                }

                // Recomputed after the predicate's wait. Example: with a 35000 ms budget and 12000
                // ms spent, the re-send gets 23000 ms, so both attempts together stay within the
                // original budget.
                long remainingTimeout = remainingTimeout(callTimeoutMillis, startedAtNanos);
                if (remainingTimeout <= 0L) {
                    throw firstFailure;
                }

                // Only the scheme, host and port come from the new base address. The path and
                // query of the failed request are kept, so any path part in the new base address
                // is not applied.
                HttpUrl currentUrl = HttpUrl.Companion.get(currentConfig.baseUrl());
                HttpUrl retryUrl = request.url().newBuilder()
                        .scheme(currentUrl.scheme())
                        .host(currentUrl.host())
                        .port(currentUrl.port())
                        .build();
                // The re-send gets a fresh RequestTag, so its events and attempt count do not mix
                // with those of the first call.
                Call retryCall = httpClient.newCall(
                        request.newBuilder()
                                .url(retryUrl)
                                .tag(RequestTag.class, new RequestTag())
                                .build()
                );
                retryCall.timeout().timeout(remainingTimeout, TimeUnit.MILLISECONDS);
                call = retryCall;
                retried = true;
            }
        }
    }

    /**
     * Falls back to the fixed base address with both numeric fields zero when there is no provider
     * or it returns null.
     */
    public final FailedConfig getConfig() {
        Function0 config = this.configProvider;
        if (config == null) {
            return new FailedConfig(this.baseUrlProvider.invoke(), 0L, 0L);
        }
        FailedConfig value = (FailedConfig) config.invoke();
        return value != null ? value : new FailedConfig(this.baseUrlProvider.invoke(), 0L, 0L);
    }

    /**
     * Milliseconds left out of the call budget since `startedAtNanos`; the result goes negative
     * once the budget is exceeded.
     */
    public static final long remainingTimeout(long callTimeoutMillis, long startedAtNanos) {
        long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAtNanos);
        return callTimeoutMillis - elapsed;
    }

    /**
     * 发起 HTTP GET 请求并返回 `data` 对象。
     */
    public final JSONObject get(final String relativePath, final JSONObject query, final boolean auth) {
        // Sends no body, allows a 401 retry and carries no version tag; `unwrapData` throws
        // ApiException for a non-zero code.
        Intrinsics.checkNotNullParameter(relativePath, "path");
        return unwrapData(request("GET", relativePath, query, null, auth, false, null));
    }

    /**
     * 中止所有进行中的请求并清空连接池中的空闲连接。
     */
    public final void cancelAll() {
        // 让进行中的 `execute()` 不再发起配置重试
        this.authGeneration.incrementAndGet();
        // 取消所有排队和执行中的调用
        this.client.dispatcher().cancelAll();
        // 关闭连接池中的空闲连接
        this.client.connectionPool().evictAll();
    }

    /**
     * 发起 HTTP POST 请求并返回 `data` 对象。
     */
    public final JSONObject post(final String relativePath, final JSONObject body, final boolean auth, final LiveVersionInfo versionInfo) {
        // The same path as `get`, with the JSON body sent as a `POST` and the version info passed
        // to HeaderInterceptor.
        Intrinsics.checkNotNullParameter(relativePath, "path");
        Intrinsics.checkNotNullParameter(body, "body");
        return unwrapData(request("POST", relativePath, null, body, auth, false, versionInfo));
    }

    /**
     * 通过 multipart POST 上传文件并返回解析后的 `data` payload，使用长超时客户端。
     */
    public final JSONObject upload(final String relativePath, final File file, final String purpose, final String contentType, final boolean auth, final LiveVersionInfo versionInfo) {
        // The outer catch rethrows any Throwable through `sneakyThrow`, so IOException escapes
        // without a `throws` clause.
        try {
            Intrinsics.checkNotNullParameter(relativePath, "path");
            Intrinsics.checkNotNullParameter(file, "file");
            Intrinsics.checkNotNullParameter(contentType, "contentType");
            // The hook runs before the config is read, so it can change what `getConfig` returns
            // for this upload.
            Function0 preHook = this.beforeRequest;
            if (preHook != null) {
                preHook.invoke();
            }

            // The snapshot is used both for the URL and, in `execute`, to tell whether the config
            // changed after a failure.
            FailedConfig config = this.getConfig();
            String url = this.buildUrl(config.baseUrl(), relativePath, null);
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), RequestBody.Companion.create(file, MediaType.Companion.parse(contentType)));
            // The purpose part is added only when it is non-null and not blank.
            if (!(purpose == null || StringsKt.isBlank(purpose))) {
                multipartBuilder.addFormDataPart("purpose", purpose);
            }
            MultipartBody body = multipartBuilder.build();
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .post(body)
                    .tag(LiveVersionInfo.class, versionInfo);
            if (auth) {
                Object token = this.tokenProvider.invoke();
                if (token != null && !StringsKt.isBlank((String) token)) {
                    requestBuilder.header("Authorization", "Bearer " + token);
                }
            }

            // Only metadata about the file is logged, never its content.
            JSONObject requestSummary = new JSONObject()
                    .put("purpose", purpose == null ? "" : purpose)
                    .put("file_name", file.getName())
                    .put("size", file.length())
                    .put("content_type", contentType);
            Logger.INSTANCE.logRequest("POST", url, null, requestSummary);
            long startedAt = System.currentTimeMillis();

            try {
                // Configuration retry is allowed here, but `execute` re-sends only GET, so a
                // failed upload is never sent again. A 401 is not retried either; it goes through
                // the normal parse path.
                Response response = this.execute(this.longTimeoutClient, requestBuilder.build(), config, true);
                JSONObject result;
                try {
                    Response value = response;
                    // Reading the body consumes it; the response itself is closed by
                    // `closeFinally` below.
                    String text = value.body() != null ? value.body().string() : null;
                    if (text == null) {
                        text = "";
                    }

                    long durationMs = System.currentTimeMillis() - startedAt;
                    if (StringsKt.isBlank(text)) {
                        Logger.INSTANCE.logError(value.code(), "POST", url, "empty body", null, durationMs);
                        // The HTTP status is used both as the error code and as the status.
                        throw new ApiException(value.code(), "empty body", value.code());
                    }

                    Object json;
                    try {
                        json = new JSONObject(text);
                    } catch (Exception e) {
                        Logger.INSTANCE.logError(value.code(), "POST", url, "invalid json", text, durationMs);
                        throw new ApiException(value.code(), "invalid json", value.code());
                    }

                    // Without a `code` field, a 2xx reply counts as 0 and any other reply takes
                    // its HTTP status. For example, a 413 without `code` becomes 413.
                    int code = ((JSONObject) json).optInt("code", value.isSuccessful() ? 0 : value.code());
                    if (code != 0) {
                        Logger.INSTANCE.logError(value.code(), "POST", url, ((JSONObject) json).optString("message", "request failed"), json, durationMs);
                    } else {
                        Logger.INSTANCE.logSuccess(value.code(), "POST", url, json, durationMs);
                    }

                    // `code` is always written back, so `unwrapData` treats a failed HTTP status
                    // as an error even when the body had no code.
                    result = this.unwrapData(((JSONObject) json).put("code", code).put("_httpStatus", value.code()));
                } catch (Throwable t) {
                    // Closes the response and attaches any close failure to `t` as a suppressed
                    // exception before rethrowing.
                    CloseableKt.closeFinally(response, t);
                    throw t;
                }
                CloseableKt.closeFinally(response, null);
                return result;
            } catch (ApiException e) {
                throw e;
            } catch (Exception error) {
                long durationMs = System.currentTimeMillis() - startedAt;
                Logger.INSTANCE.logError(null, "POST", url, error.getMessage(), null, durationMs);
                throw error;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 执行 HTTP 请求并返回附带 `_httpStatus` 的原始响应 JSON。
     * query 始终写入 URL；POST/PUT/PATCH 以及非空的 DELETE 使用 body。
     * 当 auth 为 true 时，携带 bearer token；同步阻塞调用线程。
     * 当 {@code _retriedOnAuth} 为 false 且收到 401 时，调用 [onUnauthorized] 后重试一次；
     * 为 true 时既不再重试 401，也不做配置切换重试。
     */
    public final JSONObject request(final String method, final String path, final JSONObject query, final JSONObject body, final boolean auth, final boolean _retriedOnAuth, final LiveVersionInfo versionInfo) {
        // Checked exceptions are rethrown unchecked through `sneakyThrow` at the end of this
        // method.
        try {
            Intrinsics.checkNotNullParameter(method, "method");
            Intrinsics.checkNotNullParameter(path, "path");
            Function0 preHook = this.beforeRequest;
            if (preHook != null) {
                preHook.invoke();
            }

            FailedConfig config = this.getConfig();
            String url = this.buildUrl(config.baseUrl(), path, query);
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .tag(LiveVersionInfo.class, versionInfo);
            if (auth) {
                Object token = this.tokenProvider.invoke();
                if (token != null && !StringsKt.isBlank((String) token)) {
                    requestBuilder.header("Authorization", "Bearer " + token);
                }
            }

            // The method name is upper-cased, so `get` or `Delete` are accepted too.
            switch (method.toUpperCase(Locale.ROOT)) {
                case "GET": {
                    requestBuilder.method("GET", null);
                    break;
                }

                case "POST", "PUT", "PATCH": {
                    // A missing body is sent as `{}`, because these methods require a request body
                    // in OkHttp.
                    JSONObject requestBody = body == null ? new JSONObject() : body;
                    String json = requestBody.toString();
                    Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
                    String upperMethod = method.toUpperCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(upperMethod, "toUpperCase(...)");
                    requestBuilder.method(upperMethod, RequestBody.Companion.create(json, this.jsonMediaType));
                    break;
                }

                case "DELETE": {
                    // A DELETE is sent without a body when the JSON is null or has no keys.
                    if (body != null && body.length() > 0) {
                        String json = body.toString();
                        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
                        requestBuilder.method("DELETE", RequestBody.Companion.create(json, this.jsonMediaType));
                    } else {
                        requestBuilder.method("DELETE", null);
                    }

                    break;
                }

                default: {
                    // Thrown after the hook and token lookup but before any network traffic.
                    throw new IllegalStateException(("unsupported method " + method).toString());
                }
            }

            String upperMethod = method.toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(upperMethod, "toUpperCase(...)");
            // The log shows the body as passed in, so a POST with a null body is logged as null
            // although `{}` is sent.
            Logger.INSTANCE.logRequest(upperMethod, url, query, body);
            long startedAt = System.currentTimeMillis();

            try {
                // Configuration retry is turned off on the pass that follows a 401, so each
                // request makes at most one extra attempt.
                Response response = this.execute(this.client, requestBuilder.build(), config, !_retriedOnAuth);
                JSONObject result;
                try {
                    Response value = response;
                    String text = value.body() != null ? value.body().string() : null;
                    if (text == null) {
                        text = "";
                    }

                    long durationMs = System.currentTimeMillis() - startedAt;
                    // A 401 is retried only for authenticated calls that have a handler. The
                    // recursive call runs the hook again, rereads the config and token, and its
                    // result is returned. Its own 401 falls through to the normal parse path.
                    if (value.code() == 401 && auth && !_retriedOnAuth && this.onUnauthorized != null) {
                        String upperMethod2 = method.toUpperCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(upperMethod2, "toUpperCase(...)");
                        Logger.INSTANCE.logError(401, upperMethod2, url, "unauthorized", text, durationMs);
                        this.onUnauthorized.invoke();
                        result = this.request(method, path, query, body, auth, true, versionInfo);
                    } else {
                        // An empty or whitespace-only body becomes ApiException with the HTTP
                        // status as code.
                        if (StringsKt.isBlank(text)) {
                            Integer codeVal = value.code();
                            String upperMethod3 = method.toUpperCase(Locale.ROOT);
                            Intrinsics.checkNotNullExpressionValue(upperMethod3, "toUpperCase(...)");
                            Logger.INSTANCE.logError(codeVal, upperMethod3, url, "empty body", null, durationMs);
                            throw new ApiException(value.code(), "empty body", value.code());
                        } else {
                            JSONObject json;
                            try {
                                json = new JSONObject(text);
                            } catch (Exception e) {
                                Integer codeVal = value.code();
                                String upperMethod4 = method.toUpperCase(Locale.ROOT);
                                Intrinsics.checkNotNullExpressionValue(upperMethod4, "toUpperCase(...)");
                                Logger.INSTANCE.logError(codeVal, upperMethod4, url, "invalid json", text, durationMs);
                                throw new ApiException(value.code(), "invalid json", value.code());
                            }

                            // The same defaulting as in `upload`: with no `code`, a 2xx counts as
                            // 0 and anything else takes its HTTP status.
                            int code = json.optInt("code", value.isSuccessful() ? 0 : value.code());
                            if (code != 0) {
                                Integer codeVal = value.code();
                                String upperMethod5 = method.toUpperCase(Locale.ROOT);
                                Intrinsics.checkNotNullExpressionValue(upperMethod5, "toUpperCase(...)");
                                Logger.INSTANCE.logError(codeVal, upperMethod5, url, json.optString("message", "request failed"), json, durationMs);
                            } else {
                                int codeVal = value.code();
                                String upperMethod6 = method.toUpperCase(Locale.ROOT);
                                Intrinsics.checkNotNullExpressionValue(upperMethod6, "toUpperCase(...)");
                                Logger.INSTANCE.logSuccess(codeVal, upperMethod6, url, json, durationMs);
                            }

                            // `code` is written only for a non-2xx reply without one. Example:
                            // HTTP 500 with `{"message":"x"}` gives `code` 500 and `_httpStatus`
                            // 500, and `unwrapData` then throws ApiException(500, "x", 500).
                            result = (value.isSuccessful() || json.has("code") ? json : json.put("code", code)).put("_httpStatus", value.code());
                            Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                        }
                    }
                } catch (Throwable t) {
                    CloseableKt.closeFinally(response, t);
                    throw t;
                }
                CloseableKt.closeFinally(response, null);
                return result;
            } catch (ApiException e) {
                throw e;
            } catch (Exception error) {
                long durationMs = System.currentTimeMillis() - startedAt;
                String upperMethod7 = method.toUpperCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(upperMethod7, "toUpperCase(...)");
                Logger.INSTANCE.logError(null, upperMethod7, url, error.getMessage(), null, durationMs);
                throw error;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * code 为 0 时提取 `data` 字段，否则抛出 [ApiException]。
     */
    public final JSONObject unwrapData(final JSONObject response) {
        try {
            // A reply with no `code` counts as success.
            int code = response.optInt("code", 0);
            if (code != 0) {
                String message = response.optString("message", "request failed");
                Intrinsics.checkNotNullExpressionValue(message, "optString(...)");
                int httpStatus = response.optInt("_httpStatus", 0);
                throw new ApiException(code, message, httpStatus);
            } else {
                // A JSONObject is returned as is; a missing or JSON null value gives an empty
                // object. Anything else is wrapped, so `"data":5` becomes `{"value":5}`.
                Object data = response.opt("data");
                if (data instanceof JSONObject) {
                    return (JSONObject) data;
                } else if (data == null || Intrinsics.areEqual(data, JSONObject.NULL)) {
                    return new JSONObject();
                } else {
                    JSONObject wrapper = new JSONObject().put("value", data);
                    Intrinsics.checkNotNullExpressionValue(wrapper, "put(...)");
                    return wrapper;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 将相对路径拼接到配置好的 baseUrl，并写入查询参数。
     */
    public final String buildUrl(final String baseUrl, final String path, final JSONObject query) {
        // Extra slashes are stripped from both sides before joining. For example, a base ending in
        // `/api/` and the path `/v1/x` give `/api/v1/x` with exactly one slash between them.
        String full = StringsKt.trimEnd(baseUrl, '/') + "/" + StringsKt.trimStart(path, '/');
        // Without query values the joined string is returned unparsed; otherwise `HttpUrl.get`
        // parses it and throws IllegalArgumentException if it is not a valid HTTP URL.
        if (query != null && query.length() != 0) {
            HttpUrl parsed = HttpUrl.Companion.get(full);
            HttpUrl.Builder builder = parsed.newBuilder();

            Iterator<String> iterator = query.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = query.opt(key);
                // Null and JSON null entries are skipped, and other values are sent via
                // `toString`. For example, `{"a":1,"b":null}` adds only `a=1`.
                if (value == null || Intrinsics.areEqual(value, JSONObject.NULL)) {
                    continue;
                }
                Intrinsics.checkNotNull(key);
                builder.addQueryParameter(key, value.toString());
            }

            return builder.build().toString();
        } else {
            return full;
        }
    }

    /** 不声明受检异常地重新抛出（如 IOException、JSONException）。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked because of erasure, so any Throwable leaves without being
        // declared. The return type lets callers write `throw sneakyThrow(...)`.
        throw (T) thrown;
    }
}
