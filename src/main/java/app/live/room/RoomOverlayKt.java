package app.live.room;

import kotlin.jvm.internal.Intrinsics;

public final class RoomOverlayKt {
    /**
     * False unless roomId equals the target and at least one flag is set. If only thirdFlag is
     * set, enabled decides the result.
     */
    public static final boolean shouldShowOverlay(boolean enabled, String targetRoomId, String roomId, boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
        Intrinsics.checkNotNullParameter(targetRoomId, "targetRoomId");
        if (!Intrinsics.areEqual(roomId, targetRoomId)) {
            return false;
        }
        if (!firstFlag && !secondFlag && !thirdFlag) {
            return false;
        }
        return enabled || firstFlag || secondFlag;
    }
}
