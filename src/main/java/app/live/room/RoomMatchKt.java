package app.live.room;

import kotlin.jvm.internal.Intrinsics;

public final class RoomMatchKt {
    /**
     * True only when roomId equals the target, errorShown is false, and pendingImRoomId is not the
     * target. A null roomId never matches because the target is non-null.
     */
    public static final boolean needsImRestore(String roomId, String targetRoomId, boolean errorShown, String pendingImRoomId) {
        Intrinsics.checkNotNullParameter(targetRoomId, "targetRoomId");

        return Intrinsics.areEqual(roomId, targetRoomId) && !errorShown && !Intrinsics.areEqual(pendingImRoomId, targetRoomId);
    }
}
