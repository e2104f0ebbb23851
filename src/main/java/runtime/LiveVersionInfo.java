package runtime;

import base.Failures;

import base.Outcome;

import io.CloseableUtils;

import io.FileUtils;

import io.TextStreams;

import jvm.DefaultConstructorMarker;

import jvm.Intrinsics;

import text.Charsets;

import text.StringText;

import text.StringUtils;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveVersionInfo {
    public static final Companion Companion = new Companion(null);
    public final String sdkVersion;
    public final String h5Version;
    public final long h5VersionCode;

    public LiveVersionInfo() {
        // Mask 7 sets all three default bits, so this gives SDK "1.6.1", an empty H5 version and
        // code 0.
        this(null, null, 0, 7, null);
    }

    public LiveVersionInfo(String sdkVersion, String h5Version, long h5VersionCode) {
        Intrinsics.checkNotNullParameter(sdkVersion, "sdkVersion");
        Intrinsics.checkNotNullParameter(h5Version, "h5Version");
        this.sdkVersion = sdkVersion;
        this.h5Version = h5Version;
        this.h5VersionCode = h5VersionCode;
    }

    public final String getSdkVersion() {
        return this.sdkVersion;
    }

    public final String getH5Version() {
        return this.h5Version;
    }

    public final long getH5VersionCode() {
        return this.h5VersionCode;
    }

    public final String toDisplayString() {
        // The code suffix appears only when an H5 version is present and the code is positive,
        // e.g. "SDK 1.6.1 · H5 2.0 (12)". With an empty version the code is dropped even if set.
        String code = !StringUtils.isNullOrEmpty(this.h5Version) && this.h5VersionCode > 0 ? " (" + this.h5VersionCode + ")" : "";
        // Empty fields show placeholder text rather than a blank.
        String sdk = StringUtils.isNullOrEmpty(this.sdkVersion) ? "未知" : this.sdkVersion;
        String h5 = StringUtils.isNullOrEmpty(this.h5Version) ? "未知" : this.h5Version;
        return "SDK " + sdk + " · H5 " + h5 + code;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("sdkVersion", this.sdkVersion).put("h5Version", this.h5Version).put("h5VersionCode", this.h5VersionCode);
        Intrinsics.checkNotNullExpressionValue(json, "put(...)");
        return json;
    }

    @Override
    public String toString() {
        return "RuntimeVersionInfo(sdkVersion=" + this.sdkVersion + ", h5Version=" + this.h5Version + ", h5VersionCode=" + this.h5VersionCode + ")";
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal instances hash equally.
        return ((this.sdkVersion.hashCode() * 31) + this.h5Version.hashCode()) * 31 + Long.hashCode(this.h5VersionCode);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LiveVersionInfo)) {
            return false;
        }
        LiveVersionInfo runtimeVersionInfo = (LiveVersionInfo) other;
        if (!Intrinsics.areEqual(this.sdkVersion, runtimeVersionInfo.sdkVersion)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.h5Version, runtimeVersionInfo.h5Version)) {
            return false;
        }
        return this.h5VersionCode == runtimeVersionInfo.h5VersionCode;
    }

    public static final class Companion {
        public Companion() {
        }

        // Reads manifest.json next to a file:// entry, from the assets or the file system.
        public final LiveVersionInfo loadFromEntry(Context context, String entry) {
            String str;
            Object result;
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(entry, "entry");
            try {
                Outcome.Companion companion = Outcome.INSTANCE;
                Uri uri = Uri.parse(entry);
                RuntimeManifest runtimeManifestParse = null;
                // Only file URIs are read. Any other scheme leaves the manifest null, which gives
                // an empty H5 version and code 0.
                if (Intrinsics.areEqual(uri.getScheme(), "file")) {
                    String path = uri.getPath();
                    if (path != null) {
                        Intrinsics.checkNotNull(path);
                        // The manifest sits beside the entry file. For example,
                        // /android_asset/h5/index.html becomes /android_asset/h5/manifest.json.
                        String manifestPath = StringText.substringBeforeLast$default(path, '/', null, 2, null) + "/manifest.json";
                        if (StringUtils.startsWith$default(manifestPath, "/android_asset/", false, 2, null)) {
                            // Asset paths are relative, so the prefix is stripped, here giving
                            // "h5/manifest.json".
                            InputStream inputStreamOpen = context.getAssets().open(StringText.removePrefix(manifestPath, "/android_asset/"));
                            Intrinsics.checkNotNullExpressionValue(inputStreamOpen, "open(...)");
                            InputStreamReader inputStreamReader = new InputStreamReader(inputStreamOpen, Charsets.UTF_8);
                            BufferedReader bufferedReaderIn = new BufferedReader(inputStreamReader, 8192);
                            // The reader is closed on success and on failure. A read error is
                            // rethrown after closing and caught below.
                            try {
                                str = TextStreams.readText(bufferedReaderIn);
                            } catch (Throwable th) {
                                CloseableUtils.closeFinally(bufferedReaderIn, th);
                                throw th;
                            }
                            CloseableUtils.closeFinally(bufferedReaderIn, null);
                        } else {
                            str = FileUtils.readText$default(new File(manifestPath), null, 1, null);
                        }
                        runtimeManifestParse = RuntimeManifest.INSTANCE.parse(str);
                    }
                }
                result = Outcome.of(runtimeManifestParse);
            } catch (Throwable th) {
                Outcome.Companion companion2 = Outcome.INSTANCE;
                result = Outcome.of(Failures.createFailure(th));
            }
            RuntimeManifest runtimeManifest = (RuntimeManifest) (Outcome.isFailure(result) ? null : result);
            String h5Version = runtimeManifest != null ? runtimeManifest.getH5Version() : null;
            if (h5Version == null) {
                h5Version = "";
            }
            // Mask 1 means the null here is replaced by the default SDK version "1.6.1", so the
            // SDK version never comes from the manifest.
            return new LiveVersionInfo(null, h5Version, runtimeManifest != null ? runtimeManifest.getH5VersionCode() : 0L, 1, null);
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    public LiveVersionInfo(String str, String str2, long j, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // Each set bit in the mask replaces its argument with the default: bit 1 sdkVersion
        // ("1.6.1"), bit 2 h5Version (""), bit 4 h5VersionCode (0).
        this((i & 1) != 0 ? "1.6.1" : str, (i & 2) != 0 ? "" : str2, (i & 4) != 0 ? 0L : j);
    }
}
