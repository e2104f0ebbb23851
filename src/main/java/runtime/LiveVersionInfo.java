package runtime;

import kotlin.io.CloseableKt;

import kotlin.io.FilesKt;

import kotlin.io.TextStreamsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import kotlin.text.StringsKt;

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
        // Mask 7 sets all three bits, so every default applies: SDK "1.6.1", empty H5 version and
        // code 0.
        this(null, null, 0, 7, null);
    }

    public LiveVersionInfo(String sdkVersion, String h5Version, long h5VersionCode) {
        // Null strings throw before any field is set; the version code has no range check, so zero
        // or negative values are stored as given.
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

    // Names the callers use: HeaderInterceptor (version, versionCode), AuthManager
    // (h5ResourceVersion), ErrorPanel (text) and ResolveAndLoadEntry (from).
    public final long versionCode() {
        return this.h5VersionCode;
    }

    public final String version() {
        return this.h5Version;
    }

    public final String getH5ResourceVersion() {
        return this.h5Version;
    }

    public final String text() {
        return toDisplayString();
    }

    public static LiveVersionInfo from(Context context, String entry) {
        return Companion.loadFromEntry(context, entry);
    }

    public final String toDisplayString() {
        // The code suffix appears only when an H5 version exists and the code is positive: "2.3.0"
        // with 45 gives "SDK 1.6.1 · H5 2.3.0 (45)", while code 0 drops the parentheses.
        String code = !this.h5Version.isEmpty() && this.h5VersionCode > 0 ? " (" + this.h5VersionCode + ")" : "";
        // Empty fields show the fixed placeholder text instead of a blank.
        String sdk = this.sdkVersion.isEmpty() ? "未知" : this.sdkVersion;
        String h5 = this.h5Version.isEmpty() ? "未知" : this.h5Version;
        return "SDK " + sdk + " · H5 " + h5 + code;
    }

    public final JSONObject toJson() throws JSONException {
        // The version code goes in as a JSON number, not a string.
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
        // This combines the same three fields that equals compares, so equal objects always hash
        // alike.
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
                Uri uri = Uri.parse(entry);
                RuntimeManifest runtimeManifestParse = null;
                // Only the file scheme is handled; an https or content entry skips the lookup and
                // leaves the manifest null.
                if (Intrinsics.areEqual(uri.getScheme(), "file")) {
                    String path = uri.getPath();
                    if (path != null) {
                        Intrinsics.checkNotNull(path);
                        // This keeps the entry's directory and appends the manifest name, so
                        // /android_asset/www/index.html becomes /android_asset/www/manifest.json;
                        // a path with no slash is kept whole.
                        String manifestPath = StringsKt.substringBeforeLast(path, '/', path) + "/manifest.json";
                        if (StringsKt.startsWith(manifestPath, "/android_asset/", false)) {
                            // Asset names are relative to the asset root, so the prefix is
                            // stripped, which here gives www/manifest.json.
                            InputStream inputStreamOpen = context.getAssets().open(StringsKt.removePrefix(manifestPath, "/android_asset/"));
                            Intrinsics.checkNotNullExpressionValue(inputStreamOpen, "open(...)");
                            InputStreamReader inputStreamReader = new InputStreamReader(inputStreamOpen, Charsets.UTF_8);
                            BufferedReader bufferedReaderIn = new BufferedReader(inputStreamReader, 8192);
                            try {
                                str = TextStreamsKt.readText(bufferedReaderIn);
                            } catch (Throwable th) {
                                // The reader is closed when reading fails too, and the original
                                // error is rethrown to the outer catch.
                                CloseableKt.closeFinally(bufferedReaderIn, th);
                                throw th;
                            }
                            CloseableKt.closeFinally(bufferedReaderIn, null);
                        } else {
                            str = FilesKt.readText(new File(manifestPath), Charsets.UTF_8);
                        }
                        runtimeManifestParse = RuntimeManifest.INSTANCE.parse(str);
                    }
                }
                result = runtimeManifestParse;
            } catch (Throwable th) {
                // A missing file, an I/O error or a parse error all end here as a null manifest,
                // so loading never throws from this block.
                result = null;
            }
            RuntimeManifest runtimeManifest = (RuntimeManifest) result;
            String h5Version = runtimeManifest != null ? runtimeManifest.getH5Version() : null;
            // A manifest without a version still gives an empty string, because the constructor
            // rejects null.
            if (h5Version == null) {
                h5Version = "";
            }
            // Mask 1 swaps the null first argument for the default SDK version; only the H5 fields
            // come from the manifest.
            return new LiveVersionInfo(null, h5Version, runtimeManifest != null ? runtimeManifest.getH5VersionCode() : 0L, 1, null);
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    public LiveVersionInfo(String sdkVersion, String h5Version, long h5VersionCode, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Each mask bit picks the default for one parameter: bit 1 the SDK version, bit 2 the H5
        // version, bit 4 the code. Mask 1 gives ("1.6.1", the given h5Version, the given code).
        this((mask & 1) != 0 ? "1.6.1" : sdkVersion, (mask & 2) != 0 ? "" : h5Version, (mask & 4) != 0 ? 0L : h5VersionCode);
    }
}
