/*
 * Holds a fixed snapshot of one RTC callback session and decides whether a callback still belongs
 * to the state the caller now holds. matches compares generation, room, channel and expected host
 * UID, then checks the reporting uid against the host. matchesCurrent adds the default-generation
 * check and the lifecycle flags on top of that. equals, hashCode and toString cover all six
 * fields, so two snapshots with equal values are interchangeable as map or set keys.
 */
package app.rtc;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * RTC 回调会话唯一标识。
 *
 * 用于校验 callback 是否来自当前会话。
 */
public final class RtcCallbackSession {
    public final int generation;
    public final String roomId;
    public final String channel;
    public final int expectedHostUid;
    public final int activeDefaultGeneration;
    /**
     * Only the getter, equals, hashCode and toString read this value; neither matches nor
     * matchesCurrent uses it.
     */
    public final int awaitingDefaultJoinGeneration;

    public RtcCallbackSession(
       int generation,
       String roomId,
       String channel,
       int expectedHostUid,
       int activeDefaultGeneration,
       int awaitingDefaultJoinGeneration
    ) {
        this.generation = generation;
        this.roomId = roomId;
        this.channel = channel;
        this.expectedHostUid = expectedHostUid;
        this.activeDefaultGeneration = activeDefaultGeneration;
        this.awaitingDefaultJoinGeneration = awaitingDefaultJoinGeneration;
    }

    public final int getGeneration() {
        return generation;
    }

    /**
     * 本会话的房间。
     */
    public final String getRoomId() {
        return roomId;
    }

    /**
     * 本会话的 channel。
     */
    public final String getChannel() {
        return channel;
    }

    /**
     * 当前会话定义的期望主播 UID。
     */
    public final int getExpectedHostUid() {
        return expectedHostUid;
    }

    /**
     * 当前生效的 default callback generation，可能和 generation 不同。
     */
    public final int getActiveDefaultGeneration() {
        return activeDefaultGeneration;
    }

    /**
     * 当前正在等待加入的 default generation。
     */
    public final int getAwaitingDefaultJoinGeneration() {
        return awaitingDefaultJoinGeneration;
    }

    /**
     * 返回此会话是否匹配当前持有的房间/主播状态；房间或 channel 为空白时不匹配。
     */
    public final boolean matches(int generation, String roomId, String channel, int expectedHostUid, int uid) {
        // Generation is compared first, so a callback from an older generation is rejected before
        // any string is compared.
        if (this.generation != generation) {
            return false;
        } else if (this.roomId == null || StringsKt.isBlank(this.roomId) || !Intrinsics.areEqual(this.roomId, roomId)) {
            return false;
        } else if (this.channel == null || StringsKt.isBlank(this.channel) || !Intrinsics.areEqual(this.channel, channel)) {
            return false;
        } else if (this.expectedHostUid != expectedHostUid) {
            return false;
        }
        // A uid of zero or less skips the host check, so a callback without a user id passes once
        // the session fields agree. Otherwise, with expectedHostUid 5, uid 5 passes and uid 7 is
        // rejected.
        return uid <= 0 || matchesHostUid(uid);
    }

    /**
     * 在普通 matches 基础上，再加上 default callback generation、join awaiting 状态
     * 以及 leave / renew / failure 这些"不可参与协作"状态的检查。
     */
    public final boolean matchesCurrent(int generation, String roomId, String channel, int expectedHostUid, int activeDefaultGeneration, boolean isAwaitingJoin, boolean isLeaving, boolean isRenewing, boolean isFailed, int uid) {
        if (!matches(generation, roomId, channel, expectedHostUid, uid)) {
            return false;
        } else if (this.activeDefaultGeneration != this.generation) {
            return false;
        } else if (activeDefaultGeneration != generation) {
            return false;
        } else if (isAwaitingJoin || isLeaving || isRenewing || isFailed) {
            return false;
        }
        return true;
    }

    /**
     * 期望主播 UID 未设置时直接放行；否则判断 userId 是否是期望主播 UID。
     */
    public final boolean matchesHostUid(int userId) {
        return expectedHostUid <= 0 || userId == expectedHostUid;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other instanceof RtcCallbackSession) {
            RtcCallbackSession otherSessionEquality = (RtcCallbackSession) other;
            if (generation != otherSessionEquality.generation) {
                return false;
            } else if (!Intrinsics.areEqual(roomId, otherSessionEquality.roomId)) {
                return false;
            } else if (!Intrinsics.areEqual(channel, otherSessionEquality.channel)) {
                return false;
            } else if (expectedHostUid != otherSessionEquality.expectedHostUid) {
                return false;
            } else if (activeDefaultGeneration != otherSessionEquality.activeDefaultGeneration) {
                return false;
            } else if (awaitingDefaultJoinGeneration != otherSessionEquality.awaitingDefaultJoinGeneration) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Fields are combined with the usual multiplier 31 in the same order that equals checks
        // them. A null room or channel contributes 0.
        int result = Integer.hashCode(generation);
        result = result * 31 + (roomId == null ? 0 : roomId.hashCode());
        result = result * 31 + (channel == null ? 0 : channel.hashCode());
        result = result * 31 + Integer.hashCode(expectedHostUid);
        result = result * 31 + Integer.hashCode(activeDefaultGeneration);
        result = result * 31 + Integer.hashCode(awaitingDefaultJoinGeneration);
        return result;
    }

    @Override
    public String toString() {
        return "RtcCallbackSession(generation=" + generation + ", roomId=" + roomId + ", channel=" + channel + ", expectedHostUid=" + expectedHostUid + ", activeDefaultGeneration=" + activeDefaultGeneration + ", awaitingDefaultJoinGeneration=" + awaitingDefaultJoinGeneration + ")";
    }
}
