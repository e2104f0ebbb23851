/*
 * Holds one immutable price offer: an amount, a currency code, a duration in days and display
 * text. It can turn itself into a string-keyed map. Equality and hashing cover all four fields, so
 * two offers built from the same values compare equal. The no-argument and masked constructors
 * both pass through to the four-argument constructor, which rejects a null currency or
 * durationText.
 */
package app.live.room;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.jvm.internal.Intrinsics;

import kotlin.TuplesKt;

import java.util.Map;

public final class LiveAccessOffer {
    /**
     * Stored as given with no range check, so zero or negative amounts pass through unchanged.
     */
    public final long priceMinor;
    public final String currency;
    public final int durationDays;
    public final String durationText;

    public LiveAccessOffer() {
        // Mask 15 sets bits 1, 2, 4 and 8, so every argument is replaced: the result is amount 0,
        // currency "CNY", 0 days and empty text.
        this(0L, null, 0, null, 15, null);
    }

    public LiveAccessOffer(long priceMinor, String currency, int durationDays, String durationText) {
        Intrinsics.checkNotNullParameter(currency, "currency");
        Intrinsics.checkNotNullParameter(durationText, "durationText");
        this.priceMinor = priceMinor;
        this.currency = currency;
        this.durationDays = durationDays;
        this.durationText = durationText;
    }

    // Uses the default value for every argument whose bit is set in mask.
    public LiveAccessOffer(long priceMinor, String currency, int durationDays, String durationText, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 0L : priceMinor, (mask & 2) != 0 ? "CNY" : currency, (mask & 4) != 0 ? 0 : durationDays, (mask & 8) != 0 ? "" : durationText);
    }

    /**
     * Boxes the numeric fields. The map keys are camelCase field names, unlike the snake_case keys
     * that LiveAccessState.Factory reads first from JSON.
     */
    public final Map<String, Object> toMap() {
        return MapsKt.mapOf(TuplesKt.to("priceMinor", Long.valueOf(this.priceMinor)), TuplesKt.to("currency", this.currency), TuplesKt.to("durationDays", Integer.valueOf(this.durationDays)), TuplesKt.to("durationText", this.durationText));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LiveAccessOffer)) {
            return false;
        }
        LiveAccessOffer liveAccessOffer = (LiveAccessOffer) other;

        return this.priceMinor == liveAccessOffer.priceMinor && Intrinsics.areEqual(this.currency, liveAccessOffer.currency) && this.durationDays == liveAccessOffer.durationDays && Intrinsics.areEqual(this.durationText, liveAccessOffer.durationText);
    }

    @Override
    public int hashCode() {

        return ((((Long.hashCode(this.priceMinor) * 31) + this.currency.hashCode()) * 31) + Integer.hashCode(this.durationDays)) * 31 + this.durationText.hashCode();
    }

    @Override
    public String toString() {

        long priceMinor = this.priceMinor;
        String currency = this.currency;
        int durationDays = this.durationDays;
        String durationText = this.durationText;

        StringBuilder sb = new StringBuilder("LiveAccessOffer(priceMinor=");

        sb.append(priceMinor);
        sb.append(", currency=");
        sb.append(currency);
        sb.append(", durationDays=");
        sb.append(durationDays);
        sb.append(", durationText=");
        sb.append(durationText);
        sb.append(")");
        return sb.toString();
    }
}
