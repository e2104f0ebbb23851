package app.live.room;

import kotlin.jvm.internal.Intrinsics;

public final class RoomOverlayKt {
    /**
     * False unless the current channel is the target room and audio is active, a session is
     * pending or the room is playing. If only playing is set, targetAudioBlocked decides the result.
     */
    public static final boolean shouldUpgradeInPlace(boolean targetAudioBlocked, String targetRoomId, String currentChannelId, boolean audioActive, boolean pending, boolean playing) {
        Intrinsics.checkNotNullParameter(targetRoomId, "targetRoomId");
        if (!Intrinsics.areEqual(currentChannelId, targetRoomId)) {
            return false;
        }
        if (!audioActive && !pending && !playing) {
            return false;
        }
        return targetAudioBlocked || audioActive || pending;
    }
}
