/*
 * Stateless boolean checks that RTC code uses to decide whether a session is still live, whether a
 * render signal may draw, and whether a surface request needs a new binding.
 */
package app.rtc;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shared predicates for RTC session and render checks.
 */
public final class RtcPredicates {

    /**
     * 判断当前房间和 channel 是否就是请求的房间和 channel，且处于加入中或已加入状态。
     */
    public static final boolean isActiveSession(String currentRoomId, String currentChannel, RtcJoinState joinState, String requestedRoomId, String requestedChannel) {
        Intrinsics.checkNotNullParameter(requestedRoomId, "requestedRoomId");
        Intrinsics.checkNotNullParameter(requestedChannel, "requestedChannel");
        // A null current room or channel never equals the non-null requested value. Any join state
        // other than JOINING or JOINED, including null, gives false.
        return Intrinsics.areEqual(currentRoomId, requestedRoomId)
           && Intrinsics.areEqual(currentChannel, requestedChannel)
           && (joinState == RtcJoinState.JOINING || joinState == RtcJoinState.JOINED);
    }

    /**
     * 判断该信号是否可以触发渲染；等待首帧时只接受 PHYSICAL_FIRST_FRAME。
     */
    public static final boolean canRenderFrame(RtcRenderSignal signal, boolean waitingForFirstFrame) {
        Intrinsics.checkNotNullParameter(signal, "signal");
        // When no first frame is awaited, every signal may render. While one is awaited, every
        // signal except PHYSICAL_FIRST_FRAME is refused.
        return signal == RtcRenderSignal.PHYSICAL_FIRST_FRAME || !waitingForFirstFrame;
    }

    /**
     * 判断 surface 缓存是一次真正的重新绑定，还是可以复用的同槽位请求。
     */
    public static final boolean isSurfaceRebind(String roomId, String slotRoomId, boolean slotBound, boolean slotActive) {
        Intrinsics.checkNotNullParameter(slotRoomId, "slotRoomId");
        // Only an active, bound slot for the same room is reusable; any other case counts as a
        // rebind. A null roomId never equals the non-null slotRoomId, so it is always treated as a
        // rebind.
        return !slotActive || !Intrinsics.areEqual(roomId, slotRoomId) || !slotBound;
    }

}
