/*
 * Writes each request's method, URL and headers to the Logger when logging is on, with the token
 * masked. As a network interceptor it sees the headers that HeaderInterceptor and OkHttp have
 * already added.
 */
package app.api;

import app.log.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

// 网络拦截器：日志开启时记录请求方法、地址和请求头
public final class LoggingInterceptor implements Interceptor {
    @Override
    public final Response intercept(final Interceptor.Chain chain) throws IOException {
        Intrinsics.checkNotNullParameter(chain, "chain");
        Request request = chain.request();
        if (Logger.INSTANCE.isEnabled()) {
            // The case-insensitive map lets the `Authorization` lookup match the header whatever
            // its case, and it prints the headers in sorted order.
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.putAll(request.headers().toMultimap());
            // 不把 Bearer token 写入日志
            if (headers.containsKey("Authorization")) {
                headers.put("Authorization", Collections.singletonList("Bearer ***"));
            }
            Logger.INSTANCE.logRequestHeaders(request.method(), request.url().toString(), headers);
        }
        return chain.proceed(request);
    }
}
