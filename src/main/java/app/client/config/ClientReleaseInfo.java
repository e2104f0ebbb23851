/*
 * Parses the release description inside a version response and keeps it as an immutable value.
 * Companion.fromJson rejects objects that lack a non-blank version name or download URL, fills
 * every other field with a default, and lowercases the package hash. ClientVersionResponse calls
 * it for its latest object, so a rejection here aborts parsing of that whole response.
 */
package app.client.config;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.util.Locale;

import org.json.JSONObject;

public final class ClientReleaseInfo {

    public static final class Companion {

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {

            this();

        }

        public Companion() {

        }

        /**
         * Throws IllegalStateException when version_name or download_url is missing or blank.
         * optString gives an empty string for a missing key, and isBlank catches that case.
         */
        public final ClientReleaseInfo fromJson(JSONObject jo) {

            Intrinsics.checkNotNullParameter(jo, "json");

            String strOptString = jo.optString("version_name");

            if (StringsKt.isBlank(strOptString)) {

                throw new IllegalStateException("client/version latest missing version_name");

            }

            String strOptString2 = jo.optString("download_url");

            if (StringsKt.isBlank(strOptString2)) {

                throw new IllegalStateException("client/version latest missing download_url");

            }

            // Optional strings default to empty. version_code, min_supported_version_code,
            // package_size_bytes and published_at default to 0 when they are absent or not
            // numeric.
            String platform = jo.optString("platform");

            Intrinsics.checkNotNullExpressionValue(platform, "optString(...)");

            Intrinsics.checkNotNull(strOptString);

            long versionCode = jo.optLong("version_code", 0L);

            long minSupportedVersionCode = jo.optLong("min_supported_version_code", 0L);

            Intrinsics.checkNotNull(strOptString2);

            String packageSha256 = jo.optString("package_sha256");

            Intrinsics.checkNotNullExpressionValue(packageSha256, "optString(...)");

            // Locale.ROOT keeps the conversion independent of the device locale, so a hex hash
            // such as ABC1 becomes abc1 on every device.
            String lowerCase = packageSha256.toLowerCase(Locale.ROOT);

            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");

            long packageSizeBytes = jo.optLong("package_size_bytes", 0L);

            String releaseNotes = jo.optString("release_notes");

            Intrinsics.checkNotNullExpressionValue(releaseNotes, "optString(...)");

            // The validated strOptString and strOptString2 are the version name and download URL,
            // passed second and fifth in constructor order.
            return new ClientReleaseInfo(platform, strOptString, versionCode, minSupportedVersionCode, strOptString2, lowerCase, packageSizeBytes, releaseNotes, jo.optLong("published_at", 0L));

        }

    }

    public static final Companion Companion = new Companion(null);

    public final String platform;

    public final String versionName;

    /**
     * Both version codes are read as longs and are 0 when their key is absent.
     */
    public final long versionCode;

    public final long minSupportedVersionCode;

    public final String downloadUrl;

    /**
     * Lowercase when built by fromJson; the constructor itself accepts the value in any case.
     */
    public final String packageSha256;

    public final long packageSizeBytes;

    public final String releaseNotes;

    public final long publishedAt;

    public ClientReleaseInfo(String platform, String versionName, long versionCode, long minSupportedVersionCode, String downloadUrl, String packageSha256, long packageSizeBytes, String releaseNotes, long publishedAt) {

        Intrinsics.checkNotNullParameter(platform, "platform");

        Intrinsics.checkNotNullParameter(versionName, "versionName");

        Intrinsics.checkNotNullParameter(downloadUrl, "downloadUrl");

        Intrinsics.checkNotNullParameter(packageSha256, "packageSha256");

        Intrinsics.checkNotNullParameter(releaseNotes, "releaseNotes");

        this.platform = platform;

        this.versionName = versionName;

        this.versionCode = versionCode;

        this.minSupportedVersionCode = minSupportedVersionCode;

        this.downloadUrl = downloadUrl;

        this.packageSha256 = packageSha256;

        this.packageSizeBytes = packageSizeBytes;

        this.releaseNotes = releaseNotes;

        this.publishedAt = publishedAt;

    }

    public final String getDownloadUrl() {

        return this.downloadUrl;

    }

    public final long getMinSupportedVersionCode() {

        return this.minSupportedVersionCode;

    }

    public final String getPackageSha256() {

        return this.packageSha256;

    }

    public final long getVersionCode() {

        return this.versionCode;

    }

    public final String getVersionName() {

        return this.versionName;

    }

    public String toString() {

        return "ClientReleaseInfo(platform=" + this.platform + ", versionName=" + this.versionName + ", versionCode=" + this.versionCode + ", minSupportedVersionCode=" + this.minSupportedVersionCode + ", downloadUrl=" + this.downloadUrl + ", packageSha256=" + this.packageSha256 + ", packageSizeBytes=" + this.packageSizeBytes + ", releaseNotes=" + this.releaseNotes + ", publishedAt=" + this.publishedAt + ")";

    }

    public int hashCode() {

        // Folds all nine fields in declaration order with multiplier 31, consistent with equals.
        return (((((((((((((((this.platform.hashCode() * 31) + this.versionName.hashCode()) * 31) + Long.hashCode(this.versionCode)) * 31) + Long.hashCode(this.minSupportedVersionCode)) * 31) + this.downloadUrl.hashCode()) * 31) + this.packageSha256.hashCode()) * 31) + Long.hashCode(this.packageSizeBytes)) * 31) + this.releaseNotes.hashCode()) * 31) + Long.hashCode(this.publishedAt);

    }

    /**
     * Compares all nine fields, so two parses of the same JSON are equal.
     */
    public boolean equals(Object other) {

        if (this == other) {

            return true;

        }

        if (!(other instanceof ClientReleaseInfo)) {

            return false;

        }

        ClientReleaseInfo clientReleaseInfo = (ClientReleaseInfo) other;

        if (!Intrinsics.areEqual(this.platform, clientReleaseInfo.platform)) {

            return false;

        }

        if (!Intrinsics.areEqual(this.versionName, clientReleaseInfo.versionName)) {

            return false;

        }

        if (this.versionCode != clientReleaseInfo.versionCode) {

            return false;

        }

        if (this.minSupportedVersionCode != clientReleaseInfo.minSupportedVersionCode) {

            return false;

        }

        if (!Intrinsics.areEqual(this.downloadUrl, clientReleaseInfo.downloadUrl)) {

            return false;

        }

        if (!Intrinsics.areEqual(this.packageSha256, clientReleaseInfo.packageSha256)) {

            return false;

        }

        if (this.packageSizeBytes != clientReleaseInfo.packageSizeBytes) {

            return false;

        }

        if (!Intrinsics.areEqual(this.releaseNotes, clientReleaseInfo.releaseNotes)) {

            return false;

        }

        return this.publishedAt == clientReleaseInfo.publishedAt;

    }

}
