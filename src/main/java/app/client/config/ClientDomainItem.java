/*
 * Parses, normalizes and serializes one domain entry made of a type, base URL, health-check path
 * and priority. Companion.fromJson reads the JSON keys, runs base_url through normalizeBaseUrl and
 * builds the immutable item. toJson writes the same four keys back, so a saved item reloads as an
 * equal value. The static normalizeBaseUrl forwards to the companion, which UrlResolver.resolveUrl
 * also calls for its base URL.
 */
package app.client.config;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClientDomainItem {

    public static final class Companion {

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {

            this();

        }

        public Companion() {

        }

        /**
         * optString returns an empty string for a missing key and priority defaults to 0, so a
         * sparse object still yields an item; only the base URL is rewritten on the way in.
         */
        public final ClientDomainItem fromJson(JSONObject jo) {

            Intrinsics.checkNotNullParameter(jo, "json");

            String type = jo.optString("type");

            Intrinsics.checkNotNullExpressionValue(type, "optString(...)");

            String baseUrl = jo.optString("base_url");

            Intrinsics.checkNotNullExpressionValue(baseUrl, "optString(...)");

            String normalizedBaseUrl = normalizeBaseUrl(baseUrl);

            String healthCheckPath = jo.optString("health_check_path");

            Intrinsics.checkNotNullExpressionValue(healthCheckPath, "optString(...)");

            return new ClientDomainItem(type, normalizedBaseUrl, healthCheckPath, jo.optInt("priority", 0));

        }

        public final String normalizeBaseUrl(String str) {

            Intrinsics.checkNotNullParameter(str, "raw");

            String strTrimEnd = StringsKt.trimEnd(StringsKt.trim(str).toString(), '/');

            if (StringsKt.isBlank(strTrimEnd)) {

                return "";

            }

            if (!StringsKt.startsWith(strTrimEnd, "https://", true) && !StringsKt.startsWith(strTrimEnd, "http://", true)) {

                return "https://" + strTrimEnd;

            }

            return strTrimEnd;

        }

    }

    public static final Companion Companion = new Companion(null);

    // Kotlin callers name the companion's methods on the class.
    public static String normalizeBaseUrl(String raw) {

        return Companion.normalizeBaseUrl(raw);

    }

    public final String type;

    public final String baseUrl;

    public final String healthCheckPath;

    /**
     * Sort key for PriorityComparator, where lower values come first.
     */
    public final int priority;

    public ClientDomainItem(String type, String baseUrl, String healthCheckPath, int priority) {

        Intrinsics.checkNotNullParameter(type, "type");

        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");

        Intrinsics.checkNotNullParameter(healthCheckPath, "healthCheckPath");

        this.type = type;

        this.baseUrl = baseUrl;

        this.healthCheckPath = healthCheckPath;

        this.priority = priority;

    }

    public final String getBaseUrl() {

        return this.baseUrl;

    }

    public final String getHealthCheckPath() {

        return this.healthCheckPath;

    }

    public final int getPriority() {

        return this.priority;

    }

    public final String getType() {

        return this.type;

    }

    /**
     * Keys match the ones fromJson reads, and baseUrl was normalized on parse, so reparsing this
     * object reproduces an equal item.
     */
    public final JSONObject toJson() throws JSONException {

        JSONObject jSONObjectPut = new JSONObject().put("type", this.type).put("base_url", this.baseUrl).put("health_check_path", this.healthCheckPath).put("priority", this.priority);

        Intrinsics.checkNotNullExpressionValue(jSONObjectPut, "put(...)");

        return jSONObjectPut;

    }

    public String toString() {

        return "ClientDomainItem(type=" + this.type + ", baseUrl=" + this.baseUrl + ", healthCheckPath=" + this.healthCheckPath + ", priority=" + this.priority + ")";

    }

    /**
     * Combines all four fields, consistent with equals, so items behave correctly in hashed
     * collections and in list equality.
     */
    public int hashCode() {

        return (((((this.type.hashCode() * 31) + this.baseUrl.hashCode()) * 31) + this.healthCheckPath.hashCode()) * 31) + Integer.hashCode(this.priority);

    }

    public boolean equals(Object other) {

        if (this == other) {

            return true;

        }

        if (!(other instanceof ClientDomainItem)) {

            return false;

        }

        ClientDomainItem clientDomainItem = (ClientDomainItem) other;

        if (!Intrinsics.areEqual(this.type, clientDomainItem.type)) {

            return false;

        }

        if (!Intrinsics.areEqual(this.baseUrl, clientDomainItem.baseUrl)) {

            return false;

        }

        if (!Intrinsics.areEqual(this.healthCheckPath, clientDomainItem.healthCheckPath)) {

            return false;

        }

        return this.priority == clientDomainItem.priority;

    }

}
