package runtime;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manifest.json of an H5 package, read by LiveVersionInfo.loadFromEntry: its version name
 * ("version") and version code ("versionCode"); a missing key gives "" or 0.
 */
public final class RuntimeManifest {
    /**
     * Holds the same values as a manifest that has neither key.
     */
    public static final RuntimeManifest INSTANCE = new RuntimeManifest("", 0L);

    private final String h5Version;
    private final long h5VersionCode;

    public RuntimeManifest(String h5Version, long h5VersionCode) {
        this.h5Version = h5Version;
        this.h5VersionCode = h5VersionCode;
    }

    /**
     * Reads no field of this instance. Malformed JSON throws JSONException, and a missing key
     * falls back to its default.
     */
    public final RuntimeManifest parse(String raw) throws JSONException {
        JSONObject json = new JSONObject(raw);
        return new RuntimeManifest(json.optString("version", ""), json.optLong("versionCode", 0L));
    }

    public final String getH5Version() {
        return this.h5Version;
    }

    public final long getH5VersionCode() {
        return this.h5VersionCode;
    }
}
