/*
 * Parses a version check result: platform, current version code, update and force-update flags,
 * and an optional latest release. fromJson passes the latest object to ClientReleaseInfo.fromJson,
 * and leaves latest null when that key is absent or is not an object.
 */
package app.client.config;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ClientVersionResponse {

    public static final class Companion {

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {

            this();

        }

        public Companion() {

        }

        public final ClientVersionResponse fromJson(JSONObject json) {

            Intrinsics.checkNotNullParameter(json, "json");

            JSONObject latest = json.optJSONObject("latest");

            String platform = json.optString("platform");

            Intrinsics.checkNotNullExpressionValue(platform, "optString(...)");

            // Both flags default to false and current_version_code defaults to 0. An
            // IllegalStateException from ClientReleaseInfo.fromJson propagates, so an invalid
            // latest object fails this parse instead of being dropped.
            return new ClientVersionResponse(platform, json.optLong("current_version_code", 0L), json.optBoolean("update_available", false), json.optBoolean("force_update", false), latest != null ? ClientReleaseInfo.Companion.fromJson(latest) : null);

        }

    }

    public static final Companion Companion = new Companion(null);

    public final String platform;

    public final long currentVersionCode;

    public final boolean updateAvailable;

    public final boolean forceUpdate;

    /**
     * Nullable. The flags and latest are read independently, so getLatest can return null even
     * when updateAvailable is true.
     */
    public final ClientReleaseInfo latest;

    public ClientVersionResponse(String platform, long currentVersionCode, boolean updateAvailable, boolean forceUpdate, ClientReleaseInfo latest) {

        Intrinsics.checkNotNullParameter(platform, "platform");

        this.platform = platform;

        this.currentVersionCode = currentVersionCode;

        this.updateAvailable = updateAvailable;

        this.forceUpdate = forceUpdate;

        this.latest = latest;

    }

    public final boolean isForceUpdate() {

        return this.forceUpdate;

    }

    public final ClientReleaseInfo getLatest() {

        return this.latest;

    }

    public final boolean isUpdateAvailable() {

        return this.updateAvailable;

    }

    public String toString() {

        return "ClientVersionResponse(platform=" + this.platform + ", currentVersionCode=" + this.currentVersionCode + ", updateAvailable=" + this.updateAvailable + ", forceUpdate=" + this.forceUpdate + ", latest=" + this.latest + ")";

    }

    public int hashCode() {

        // A null latest contributes 0, which keeps hashing consistent with equals for responses
        // without a release.
        int iHashCode = (((((((this.platform.hashCode() * 31) + Long.hashCode(this.currentVersionCode)) * 31) + Boolean.hashCode(this.updateAvailable)) * 31) + Boolean.hashCode(this.forceUpdate)) * 31) + (this.latest == null ? 0 : this.latest.hashCode());

        return iHashCode;

    }

    public boolean equals(Object other) {

        if (this == other) {

            return true;

        }

        if (!(other instanceof ClientVersionResponse)) {

            return false;

        }

        ClientVersionResponse clientVersionResponse = (ClientVersionResponse) other;

        if (!Intrinsics.areEqual(this.platform, clientVersionResponse.platform)) {

            return false;

        }

        if (this.currentVersionCode != clientVersionResponse.currentVersionCode) {

            return false;

        }

        if (this.updateAvailable != clientVersionResponse.updateAvailable) {

            return false;

        }

        if (this.forceUpdate != clientVersionResponse.forceUpdate) {

            return false;

        }

        return Intrinsics.areEqual(this.latest, clientVersionResponse.latest);

    }

}
