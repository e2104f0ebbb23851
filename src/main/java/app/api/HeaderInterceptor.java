/*
 * Adds the platform and SDK version headers to every request, plus H5 version headers taken from
 * the request's LiveVersionInfo tag when present. ApiClient installs it as an application
 * interceptor, so it runs once per call before the network layer.
 */
package app.api;

import runtime.LiveVersionInfo;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class HeaderInterceptor implements Interceptor {
    @Override
    public final Response intercept(final Interceptor.Chain chain) throws IOException {
        Intrinsics.checkNotNullParameter(chain, "chain");
        Request originalRequest = chain.request();
        // The tag is null when the caller passed no version info; both optional headers are then
        // left out.
        LiveVersionInfo h5Info = originalRequest.tag(LiveVersionInfo.class);
        Request.Builder requestBuilder = originalRequest.newBuilder()
                .header("platform", "android")
                .header("sdkVersion", "1.6.1");
        // A zero or negative version code and a blank version name each leave their header out.
        if (h5Info != null && h5Info.versionCode() > 0L) {
            requestBuilder.header("h5VersionCode", String.valueOf(h5Info.versionCode()));
        }
        if (h5Info != null && !StringsKt.isBlank(h5Info.version())) {
            requestBuilder.header("h5Version", h5Info.version());
        }
        return chain.proceed(requestBuilder.build());
    }
}
