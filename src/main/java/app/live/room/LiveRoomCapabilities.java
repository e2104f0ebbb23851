/*
 * Records which room features are enabled (chat, gift, share) as three booleans. Two shared
 * presets, NONE and ALL, are reached through Companion.none() and Companion.all(), which return
 * the same instances on every call through static accessors. Values compare by their flags, so a
 * freshly built all-false instance equals NONE even though it is a different object.
 */
package app.live.room;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.TuplesKt;

import java.util.Map;

public final class LiveRoomCapabilities {
    public static final Presets Companion = new Presets(null);

    /**
     * Created once when the class loads; both presets are handed out by reference rather than
     * copied.
     */
    public static final LiveRoomCapabilities NONE = new LiveRoomCapabilities(false, false, false);
    public static final LiveRoomCapabilities ALL = new LiveRoomCapabilities(true, true, true);
    public final boolean chat;
    public final boolean gift;
    public final boolean share;

    public LiveRoomCapabilities() {
        // Mask 7 sets bits 1, 2 and 4, so all three flags default to false, giving a value equal
        // to NONE.
        this(false, false, false, 7, null);
    }

    public LiveRoomCapabilities(boolean chat, boolean gift, boolean share) {
        this.chat = chat;
        this.gift = gift;
        this.share = share;
    }

    // Uses the default value for every argument whose bit is set in mask.
    public LiveRoomCapabilities(boolean chat, boolean gift, boolean share, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? false : chat, (mask & 2) != 0 ? false : gift, (mask & 4) != 0 ? false : share);
    }

    public static final LiveRoomCapabilities access$getNONE$cp() {
        return NONE;
    }

    public static final LiveRoomCapabilities access$getALL$cp() {
        return ALL;
    }

    /**
     * Keys match the field names; LiveContainerSnapshot nests this map under "capabilities".
     */
    public final Map<String, Object> toMap() {
        return MapsKt.mapOf(TuplesKt.to("chat", Boolean.valueOf(this.chat)), TuplesKt.to("gift", Boolean.valueOf(this.gift)), TuplesKt.to("share", Boolean.valueOf(this.share)));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LiveRoomCapabilities)) {
            return false;
        }
        LiveRoomCapabilities liveRoomCapabilities = (LiveRoomCapabilities) other;

        return this.chat == liveRoomCapabilities.chat && this.gift == liveRoomCapabilities.gift && this.share == liveRoomCapabilities.share;
    }

    @Override
    public int hashCode() {

        // Boolean.hashCode gives 1231 for true and 1237 for false. For example, ALL hashes to
        // (1231*31+1231)*31+1231 = 1222383.
        return (((Boolean.hashCode(this.chat) * 31) + Boolean.hashCode(this.gift)) * 31) + Boolean.hashCode(this.share);
    }

    @Override
    public String toString() {
        boolean chat = this.chat;
        boolean gift = this.gift;
        boolean share = this.share;
        StringBuilder sb = new StringBuilder("LiveRoomCapabilities(chat=");
        sb.append(chat);
        sb.append(", gift=");
        sb.append(gift);
        sb.append(", share=");
        sb.append(share);
        sb.append(")");
        return sb.toString();
    }


    public static final class Presets {

        public Presets(DefaultConstructorMarker marker) {
            this();
        }

        public Presets() {
        }

        public final LiveRoomCapabilities none() {
            return access$getNONE$cp();
        }

        public final LiveRoomCapabilities all() {
            return access$getALL$cp();
        }
    }
}
