package app.live.room;

import kotlin.jvm.internal.Intrinsics;

public final class RoomMatchKt {
    /**
     * True only when roomId equals the target, blocked is false, and otherRoomId is not the
     * target. A null roomId never matches because the target is non-null.
     */
    public static final boolean matchesTarget(String roomId, String targetRoomId, boolean blocked, String otherRoomId) {
        Intrinsics.checkNotNullParameter(targetRoomId, "targetRoomId");

        return Intrinsics.areEqual(roomId, targetRoomId) && !blocked && !Intrinsics.areEqual(otherRoomId, targetRoomId);
    }
}
