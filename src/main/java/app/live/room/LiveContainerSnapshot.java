/*
 * Captures in one immutable value what a live room container is showing: mode, overlay, room,
 * playback flag, room capabilities, the optional enter session and an optional error message.
 * toMap turns it into a string-keyed map, naming enums by their constant names and nesting the
 * capabilities and session maps. Equality and hashing cover every field, with session and
 * errorMessage allowed to be null.
 */
package app.live.room;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.TuplesKt;

import kotlin.Pair;

import java.util.Map;

public final class LiveContainerSnapshot {
    public final CoordinatorMode mode;
    public final LiveOverlay overlay;
    public final String roomId;
    public final boolean playing;
    public final LiveRoomCapabilities capabilities;
    /**
     * Nullable: the constructor does not check it, and toMap, hashCode and equals each handle the
     * null case.
     */
    public final LiveEnterSession session;
    public final boolean rtcUpgradedInPlace;
    /**
     * Also nullable; stored and mapped as given, with null kept as a null map value.
     */
    public final String errorMessage;
    /**
     * Carried through unchanged. equals compares it, so snapshots that differ only in this counter
     * are not equal.
     */
    public final int switchGeneration;
    /**
     * Checked non-null in the constructor; an empty string passes.
     */
    public final String feedNavContext;

    /**
     * Rejects null for mode, overlay, roomId, capabilities and feedNavContext. session and
     * errorMessage may be null, and the booleans and int accept any value.
     */
    public LiveContainerSnapshot(CoordinatorMode mode, LiveOverlay overlay, String roomId, boolean playing, LiveRoomCapabilities capabilities, LiveEnterSession session, boolean rtcUpgradedInPlace, String errorMessage, int switchGeneration, String feedNavContext) {
        Intrinsics.checkNotNullParameter(mode, "mode");
        Intrinsics.checkNotNullParameter(overlay, "overlay");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(capabilities, "capabilities");
        Intrinsics.checkNotNullParameter(feedNavContext, "feedNavContext");
        this.mode = mode;
        this.overlay = overlay;
        this.roomId = roomId;
        this.playing = playing;
        this.capabilities = capabilities;
        this.session = session;
        this.rtcUpgradedInPlace = rtcUpgradedInPlace;
        this.errorMessage = errorMessage;
        this.switchGeneration = switchGeneration;
        this.feedNavContext = feedNavContext;
    }

    public final LiveRoomCapabilities getCapabilities() {
        return this.capabilities;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    public final CoordinatorMode getMode() {
        return this.mode;
    }

    public final LiveOverlay getOverlay() {
        return this.overlay;
    }

    public final boolean getPlaying() {
        return this.playing;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LiveContainerSnapshot)) {
            return false;
        }
        LiveContainerSnapshot liveContainerSnapshot = (LiveContainerSnapshot) other;
        // mode and overlay are compared with ==. The other object fields use Intrinsics.areEqual,
        // so two null sessions or two null error messages count as equal.
        return this.mode == liveContainerSnapshot.mode && this.overlay == liveContainerSnapshot.overlay && Intrinsics.areEqual(this.roomId, liveContainerSnapshot.roomId) && this.playing == liveContainerSnapshot.playing && Intrinsics.areEqual(this.capabilities, liveContainerSnapshot.capabilities) && Intrinsics.areEqual(this.session, liveContainerSnapshot.session) && this.rtcUpgradedInPlace == liveContainerSnapshot.rtcUpgradedInPlace && Intrinsics.areEqual(this.errorMessage, liveContainerSnapshot.errorMessage) && this.switchGeneration == liveContainerSnapshot.switchGeneration && Intrinsics.areEqual(this.feedNavContext, liveContainerSnapshot.feedNavContext);
    }

    public final String getRoomId() {
        return this.roomId;
    }

    public final boolean getRtcUpgradedInPlace() {
        return this.rtcUpgradedInPlace;
    }

    public final LiveEnterSession getSession() {
        return this.session;
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31. A null session or errorMessage
        // contributes 0 instead of calling hashCode on it.
        int hashThroughCapabilities = ((((((((this.mode.hashCode() * 31) + this.overlay.hashCode()) * 31) + this.roomId.hashCode()) * 31) + Boolean.hashCode(this.playing)) * 31) + this.capabilities.hashCode()) * 31;
        LiveEnterSession liveEnterSession = this.session;
        int hashThroughUpgrade = (((hashThroughCapabilities + (liveEnterSession == null ? 0 : liveEnterSession.hashCode())) * 31) + Boolean.hashCode(this.rtcUpgradedInPlace)) * 31;
        String errorMessage = this.errorMessage;
        return ((((hashThroughUpgrade + (errorMessage != null ? errorMessage.hashCode() : 0)) * 31) + Integer.hashCode(this.switchGeneration)) * 31) + this.feedNavContext.hashCode();
    }

    public final int getSwitchGeneration() {
        return this.switchGeneration;
    }

    public final Map<String, Object> toMap() {
        // The array is sized at exactly ten and filled by index, so adding a field needs both a
        // larger array and a new slot.
        Pair[] pairs = new Pair[10];
        // name() gives the enum constant's declared name, whatever toString returns.
        pairs[0] = TuplesKt.to("mode", this.mode.name());
        pairs[1] = TuplesKt.to("overlay", this.overlay.name());
        pairs[2] = TuplesKt.to("roomId", this.roomId);
        pairs[3] = TuplesKt.to("playing", Boolean.valueOf(this.playing));
        pairs[4] = TuplesKt.to("capabilities", this.capabilities.toMap());
        LiveEnterSession liveEnterSession = this.session;
        // A missing session becomes a null value under "session" rather than an absent key, so the
        // map always has ten entries.
        pairs[5] = TuplesKt.to("session", liveEnterSession != null ? liveEnterSession.toMap() : null);
        pairs[6] = TuplesKt.to("rtcUpgradedInPlace", Boolean.valueOf(this.rtcUpgradedInPlace));
        pairs[7] = TuplesKt.to("errorMessage", this.errorMessage);
        pairs[8] = TuplesKt.to("switchGeneration", Integer.valueOf(this.switchGeneration));
        pairs[9] = TuplesKt.to("feedNavContext", this.feedNavContext);
        return MapsKt.mapOf(pairs);
    }

    @Override
    public String toString() {
        CoordinatorMode coordinatorMode = this.mode;
        LiveOverlay liveOverlay = this.overlay;
        String roomId = this.roomId;
        boolean playing = this.playing;
        LiveRoomCapabilities liveRoomCapabilities = this.capabilities;
        LiveEnterSession liveEnterSession = this.session;
        boolean rtcUpgradedInPlace = this.rtcUpgradedInPlace;
        String errorMessage = this.errorMessage;
        int switchGeneration = this.switchGeneration;
        String feedNavContext = this.feedNavContext;
        // Enums print through toString and nested values through their own toString, so the full
        // session text appears inline.
        StringBuilder sb = new StringBuilder("LiveContainerSnapshot(mode=");
        sb.append(coordinatorMode);
        sb.append(", overlay=");
        sb.append(liveOverlay);
        sb.append(", roomId=");
        sb.append(roomId);
        sb.append(", playing=");
        sb.append(playing);
        sb.append(", capabilities=");
        sb.append(liveRoomCapabilities);
        sb.append(", session=");
        sb.append(liveEnterSession);
        sb.append(", rtcUpgradedInPlace=");
        sb.append(rtcUpgradedInPlace);
        sb.append(", errorMessage=");
        sb.append(errorMessage);
        sb.append(", switchGeneration=");
        sb.append(switchGeneration);
        sb.append(", feedNavContext=");
        sb.append(feedNavContext);
        sb.append(")");
        return sb.toString();
    }
}
