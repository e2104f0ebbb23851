/*
 * Describes whether the viewer may watch a live room and on what terms, and builds that
 * description from a JSON object. Factory.parse is the entry point: it accepts snake_case or
 * camelCase keys, fills gaps with defaults and nests a LiveAccessOffer built from the optional
 * "offer" object. The result is immutable and compares by all thirteen fields, including the
 * offer. toMap flattens it, with the offer as a nested map.
 */
package app.live.room;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.jvm.internal.Intrinsics;

import kotlin.TuplesKt;

import java.util.Map;

import org.json.JSONObject;

public final class LiveAccessState {


    /**
     * Static handle to parse; the Factory holds no state of its own.
     */
    public static final Factory Companion = new Factory(null);
    public final String accessMode;
    public final boolean allowed;
    public final boolean finalAllowed;
    public final boolean entitled;
    public final boolean permanent;
    /**
     * Read with optLong and stored as is; 0 when neither key is present.
     */
    public final long entitlementExpireAt;
    public final boolean ticketExempt;
    public final int dailyFreeSec;
    public final int usedSec;
    /**
     * Copied from input rather than computed as dailyFreeSec minus usedSec, so nothing here keeps
     * the three counters consistent.
     */
    public final int remainingSec;
    public final String reason;
    public final String nextAction;
    public final LiveAccessOffer offer;

    public LiveAccessState() {
        // Mask 8191 has thirteen set bits, so all thirteen arguments take defaults: mode "free",
        // allowed and finalAllowed true, reason "free_app", nextAction "none" and a default offer.
        this(null, false, false, false, false, 0L, false, 0, 0, 0, null, null, null, 8191, null);
    }

    // Uses the default value for every argument whose bit is set in mask.
    public LiveAccessState(String accessMode, boolean allowed, boolean finalAllowed, boolean entitled, boolean permanent, long entitlementExpireAt, boolean ticketExempt, int dailyFreeSec, int usedSec, int remainingSec, String reason, String nextAction, LiveAccessOffer offer, int mask, DefaultConstructorMarker marker) {
        // The fallback offer is a fresh LiveAccessOffer with its own defaults, so each defaulted
        // state gets a distinct but equal offer instance.
        this((mask & 1) != 0 ? "free" : accessMode, (mask & 2) != 0 ? true : allowed, (mask & 4) != 0 ? true : finalAllowed, (mask & 8) != 0 ? false : entitled, (mask & 16) != 0 ? false : permanent, (mask & 32) != 0 ? 0L : entitlementExpireAt, (mask & 64) != 0 ? false : ticketExempt, (mask & 128) != 0 ? 0 : dailyFreeSec, (mask & 256) != 0 ? 0 : usedSec, (mask & 512) != 0 ? 0 : remainingSec, (mask & 1024) != 0 ? "free_app" : reason, (mask & 2048) != 0 ? "none" : nextAction, (mask & 4096) != 0 ? new LiveAccessOffer(0L, null, 0, null, 15, null) : offer);
    }

    /**
     * Rejects null for the four object parameters; the primitive parameters accept any value,
     * including negative counters.
     */
    public LiveAccessState(String accessMode, boolean allowed, boolean finalAllowed, boolean entitled, boolean permanent, long entitlementExpireAt, boolean ticketExempt, int dailyFreeSec, int usedSec, int remainingSec, String reason, String nextAction, LiveAccessOffer offer) {
        Intrinsics.checkNotNullParameter(accessMode, "accessMode");
        Intrinsics.checkNotNullParameter(reason, "reason");
        Intrinsics.checkNotNullParameter(nextAction, "nextAction");
        Intrinsics.checkNotNullParameter(offer, "offer");
        this.accessMode = accessMode;
        this.allowed = allowed;
        this.finalAllowed = finalAllowed;
        this.entitled = entitled;
        this.permanent = permanent;
        this.entitlementExpireAt = entitlementExpireAt;
        this.ticketExempt = ticketExempt;
        this.dailyFreeSec = dailyFreeSec;
        this.usedSec = usedSec;
        this.remainingSec = remainingSec;
        this.reason = reason;
        this.nextAction = nextAction;
        this.offer = offer;
    }

    public final String getAccessMode() {
        return this.accessMode;
    }

    public final boolean getEntitled() {
        return this.entitled;
    }

    public final boolean getFinalAllowed() {
        return this.finalAllowed;
    }

    public final String getNextAction() {
        return this.nextAction;
    }

    /**
     * Kotlin's mapOf keeps insertion order, so keys appear in declaration order. The offer is
     * expanded through LiveAccessOffer.toMap instead of being stored as the object.
     */
    public final Map<String, Object> toMap() {
        return MapsKt.mapOf(TuplesKt.to("accessMode", this.accessMode), TuplesKt.to("allowed", Boolean.valueOf(this.allowed)), TuplesKt.to("finalAllowed", Boolean.valueOf(this.finalAllowed)), TuplesKt.to("entitled", Boolean.valueOf(this.entitled)), TuplesKt.to("permanent", Boolean.valueOf(this.permanent)), TuplesKt.to("entitlementExpireAt", Long.valueOf(this.entitlementExpireAt)), TuplesKt.to("ticketExempt", Boolean.valueOf(this.ticketExempt)), TuplesKt.to("dailyFreeSec", Integer.valueOf(this.dailyFreeSec)), TuplesKt.to("usedSec", Integer.valueOf(this.usedSec)), TuplesKt.to("remainingSec", Integer.valueOf(this.remainingSec)), TuplesKt.to("reason", this.reason), TuplesKt.to("nextAction", this.nextAction), TuplesKt.to("offer", this.offer.toMap()));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LiveAccessState)) {
            return false;
        }
        LiveAccessState liveAccessState = (LiveAccessState) other;
        // The offer goes through LiveAccessOffer.equals, so states holding separately built but
        // equal offers compare equal.
        return Intrinsics.areEqual(this.accessMode, liveAccessState.accessMode) && this.allowed == liveAccessState.allowed && this.finalAllowed == liveAccessState.finalAllowed && this.entitled == liveAccessState.entitled && this.permanent == liveAccessState.permanent && this.entitlementExpireAt == liveAccessState.entitlementExpireAt && this.ticketExempt == liveAccessState.ticketExempt && this.dailyFreeSec == liveAccessState.dailyFreeSec && this.usedSec == liveAccessState.usedSec && this.remainingSec == liveAccessState.remainingSec && Intrinsics.areEqual(this.reason, liveAccessState.reason) && Intrinsics.areEqual(this.nextAction, liveAccessState.nextAction) && Intrinsics.areEqual(this.offer, liveAccessState.offer);
    }

    @Override
    public int hashCode() {
        return (((((((((((this.accessMode.hashCode() * 31 + Boolean.hashCode(this.allowed)) * 31 + Boolean.hashCode(this.finalAllowed)) * 31 + Boolean.hashCode(this.entitled)) * 31 + Boolean.hashCode(this.permanent)) * 31 + Long.hashCode(this.entitlementExpireAt)) * 31 + Boolean.hashCode(this.ticketExempt)) * 31 + Integer.hashCode(this.dailyFreeSec)) * 31 + Integer.hashCode(this.usedSec)) * 31 + Integer.hashCode(this.remainingSec)) * 31 + this.reason.hashCode()) * 31 + this.nextAction.hashCode()) * 31 + this.offer.hashCode();
    }

    @Override
    public String toString() {
        String accessMode = this.accessMode;
        boolean allowed = this.allowed;
        boolean finalAllowed = this.finalAllowed;
        boolean entitled = this.entitled;
        boolean permanent = this.permanent;
        long entitlementExpireAt = this.entitlementExpireAt;
        boolean ticketExempt = this.ticketExempt;
        int dailyFreeSec = this.dailyFreeSec;
        int usedSec = this.usedSec;
        int remainingSec = this.remainingSec;
        String reason = this.reason;
        String nextAction = this.nextAction;
        LiveAccessOffer liveAccessOffer = this.offer;
        StringBuilder sb = new StringBuilder("LiveAccessState(accessMode=");
        sb.append(accessMode);
        sb.append(", allowed=");
        sb.append(allowed);
        sb.append(", finalAllowed=");
        sb.append(finalAllowed);
        sb.append(", entitled=");
        sb.append(entitled);
        sb.append(", permanent=");
        sb.append(permanent);
        sb.append(", entitlementExpireAt=");
        sb.append(entitlementExpireAt);
        sb.append(", ticketExempt=");
        sb.append(ticketExempt);
        sb.append(", dailyFreeSec=");
        sb.append(dailyFreeSec);
        sb.append(", usedSec=");
        sb.append(usedSec);
        sb.append(", remainingSec=");
        sb.append(remainingSec);
        sb.append(", reason=");
        sb.append(reason);
        sb.append(", nextAction=");
        sb.append(nextAction);
        sb.append(", offer=");
        sb.append(liveAccessOffer);
        sb.append(")");
        return sb.toString();
    }


    public static final class Factory {
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        public Factory() {
        }

        /**
         * Each field is read with its snake_case key first and its camelCase twin as the fallback.
         * The inner opt call supplies that fallback, so the snake_case value wins whenever both
         * keys are present. A null raw gives the same all-default state as the no-argument
         * constructor.
         */
        public final LiveAccessState parse(JSONObject raw) {
            if (raw == null) {
                return new LiveAccessState(null, false, false, false, false, 0L, false, 0, 0, 0, null, null, null, 8191, null);
            }
            // Example: {"accessMode":"paid"} has no access_mode, so the inner lookup supplies
            // "paid". {"access_mode":"trial"} yields "trial", which the next step turns into
            // "free".
            String accessMode = raw.optString("access_mode", raw.optString("accessMode", "free"));
            // Every mode other than "paid" is treated as "free".
            if (!Intrinsics.areEqual(accessMode, "paid")) {
                accessMode = null;
            }
            if (accessMode == null) {
                accessMode = "free";
            }
            // Without an explicit allowed key, access is allowed exactly when the normalised mode
            // is "free". For {"access_mode":"paid"} allowed is false; for an empty object it is
            // true.
            boolean allowed = raw.has("allowed") ? raw.optBoolean("allowed") : Intrinsics.areEqual(accessMode, "free");
            // Checks final_allowed, then finalAllowed, and otherwise copies allowed, so the two
            // flags differ only when the input says so.
            boolean finalAllowed = raw.has("final_allowed") ? raw.optBoolean("final_allowed") : raw.has("finalAllowed") ? raw.optBoolean("finalAllowed") : allowed;
            JSONObject offerJson = raw.optJSONObject("offer");
            // entitled and permanent have no camelCase fallback: only these exact keys are read,
            // defaulting to false.
            boolean entitled = raw.optBoolean("entitled", false);
            boolean permanent = raw.optBoolean("permanent", false);
            long entitlementExpireAt = raw.optLong("entitlement_expire_at", raw.optLong("entitlementExpireAt", 0L));
            boolean ticketExempt = raw.optBoolean("ticket_exempt", raw.optBoolean("ticketExempt", false));
            int dailyFreeSec = raw.optInt("daily_free_sec", raw.optInt("dailyFreeSec", 0));
            int usedSec = raw.optInt("used_sec", raw.optInt("usedSec", 0));
            int remainingSec = raw.optInt("remaining_sec", raw.optInt("remainingSec", 0));
            // Only one key is read here, and the default is an empty string, not the "free_app"
            // default used by the masked constructor.
            String reason = raw.optString("reason", "");
            // optString with a non-null fallback returns a string; this check enforces that before
            // the value reaches a non-null constructor parameter.
            Intrinsics.checkNotNullExpressionValue(reason, "optString(...)");
            String nextAction = raw.optString("next_action", raw.optString("nextAction", "none"));
            Intrinsics.checkNotNullExpressionValue(nextAction, "optString(...)");
            // Without an offer object every offer field falls back: amount 0, currency "CNY", 0
            // days, empty text, matching the LiveAccessOffer defaults.
            long priceMinor = offerJson != null ? offerJson.optLong("price_minor", offerJson.optLong("priceMinor", 0L)) : 0L;
            String currency = offerJson != null ? offerJson.optString("currency", "CNY") : null;
            if (currency == null) {
                currency = "CNY";
            }
            // The offer is always a new LiveAccessOffer and never null, which the constructor's
            // null check requires.
            return new LiveAccessState(accessMode, allowed, finalAllowed, entitled, permanent, entitlementExpireAt, ticketExempt, dailyFreeSec, usedSec, remainingSec, reason, nextAction, new LiveAccessOffer(priceMinor, currency, offerJson != null ? offerJson.optInt("duration_days", offerJson.optInt("durationDays", 0)) : 0, offerJson != null ? offerJson.optString("duration_text", offerJson.optString("durationText", "")) : ""));
        }
    }
}
