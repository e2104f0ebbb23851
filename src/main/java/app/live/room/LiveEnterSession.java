/*
 * Bundles what is returned for entering a live room: RTC channel credentials, IM connection
 * details, token expiry, online count, a playback session id and the viewer's LiveAccessState. The
 * value is immutable. Every string and the access state must be non-null, while numeric fields are
 * stored without range checks. toMap flattens it, nesting liveAccess through
 * LiveAccessState.toMap, and equality and hashing span all fifteen fields.
 */
package app.live.room;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.TuplesKt;

import java.util.Map;

public final class LiveEnterSession {
    /**
     * Kept here independently of any roomId held by an enclosing snapshot; nothing in this class
     * checks that the two agree.
     */
    public final String roomId;
    /**
     * Independent of playbackSessionId; equals and toMap treat the two longs separately.
     */
    public final long sessionId;
    public final String rtcChannel;
    public final String rtcToken;
    /**
     * Published by toMap under the key "uid", not "rtcUid", so code reading the map must use that
     * key.
     */
    public final int rtcUid;
    public final int hostUid;
    public final String imChannel;
    public final String imAppKey;
    public final String imUserId;
    public final String imToken;

    /**
     * Stored as given; no unit or comparison with the current time is applied here.
     */
    public final long tokenExpireAt;
    /**
     * Holds the count supplied at construction; the field is final, so it does not change later.
     */
    public final int onlineCount;
    public final long playbackSessionId;
    public final LiveAccessState liveAccess;
    /**
     * Set independently of liveAccess; nothing here ties this flag to the contents of the access
     * state, so callers supply both.
     */
    public final boolean liveAccessResolved;

    /**
     * Rejects null for roomId, the two RTC strings, the four IM strings and liveAccess. Empty
     * strings pass, and ids, uids, counts and expiry accept any value, including zero or
     * negatives.
     */
    public LiveEnterSession(String roomId, long sessionId, String rtcChannel, String rtcToken, int rtcUid, int hostUid, String imChannel, String imAppKey, String imUserId, String imToken, long tokenExpireAt, int onlineCount, long playbackSessionId, LiveAccessState liveAccess, boolean liveAccessResolved) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(rtcChannel, "rtcChannel");
        Intrinsics.checkNotNullParameter(rtcToken, "rtcToken");
        Intrinsics.checkNotNullParameter(imChannel, "imChannel");
        Intrinsics.checkNotNullParameter(imAppKey, "imAppKey");
        Intrinsics.checkNotNullParameter(imUserId, "imUserId");
        Intrinsics.checkNotNullParameter(imToken, "imToken");
        Intrinsics.checkNotNullParameter(liveAccess, "liveAccess");
        this.roomId = roomId;
        this.sessionId = sessionId;
        this.rtcChannel = rtcChannel;
        this.rtcToken = rtcToken;
        this.rtcUid = rtcUid;
        this.hostUid = hostUid;
        this.imChannel = imChannel;
        this.imAppKey = imAppKey;
        this.imUserId = imUserId;
        this.imToken = imToken;
        this.tokenExpireAt = tokenExpireAt;
        this.onlineCount = onlineCount;
        this.playbackSessionId = playbackSessionId;
        this.liveAccess = liveAccess;
        this.liveAccessResolved = liveAccessResolved;
    }

    /**
     * Plain accessors over the public final fields, with no copying or checks.
     */
    public final int getHostUid() {
        return this.hostUid;
    }

    public final String getImAppKey() {
        return this.imAppKey;
    }

    public final String getImChannel() {
        return this.imChannel;
    }

    public final String getImToken() {
        return this.imToken;
    }

    public final String getImUserId() {
        return this.imUserId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LiveEnterSession)) {
            return false;
        }
        LiveEnterSession liveEnterSession = (LiveEnterSession) other;
        // Tokens and expiry are part of equality, so a session with refreshed tokens never equals
        // the one it replaces, even when room and session id match.
        return Intrinsics.areEqual(this.roomId, liveEnterSession.roomId) && this.sessionId == liveEnterSession.sessionId && Intrinsics.areEqual(this.rtcChannel, liveEnterSession.rtcChannel) && Intrinsics.areEqual(this.rtcToken, liveEnterSession.rtcToken) && this.rtcUid == liveEnterSession.rtcUid && this.hostUid == liveEnterSession.hostUid && Intrinsics.areEqual(this.imChannel, liveEnterSession.imChannel) && Intrinsics.areEqual(this.imAppKey, liveEnterSession.imAppKey) && Intrinsics.areEqual(this.imUserId, liveEnterSession.imUserId) && Intrinsics.areEqual(this.imToken, liveEnterSession.imToken) && this.tokenExpireAt == liveEnterSession.tokenExpireAt && this.onlineCount == liveEnterSession.onlineCount && this.playbackSessionId == liveEnterSession.playbackSessionId && Intrinsics.areEqual(this.liveAccess, liveEnterSession.liveAccess) && this.liveAccessResolved == liveEnterSession.liveAccessResolved;
    }

    /**
     * Returns the held LiveAccessState; its fields are final, so callers cannot alter the session
     * through it.
     */
    public final LiveAccessState getLiveAccess() {
        return this.liveAccess;
    }

    public final boolean getLiveAccessResolved() {
        return this.liveAccessResolved;
    }

    public final int getOnlineCount() {
        return this.onlineCount;
    }

    @Override
    public int hashCode() {
        // Mixes all fifteen fields with multiplier 31 in declaration order; int overflow wraps
        // around, which hashCode tolerates.
        return (((((((((((((this.roomId.hashCode() * 31 + Long.hashCode(this.sessionId)) * 31 + this.rtcChannel.hashCode()) * 31 + this.rtcToken.hashCode()) * 31 + Integer.hashCode(this.rtcUid)) * 31 + Integer.hashCode(this.hostUid)) * 31 + this.imChannel.hashCode()) * 31 + this.imAppKey.hashCode()) * 31 + this.imUserId.hashCode()) * 31 + this.imToken.hashCode()) * 31 + Long.hashCode(this.tokenExpireAt)) * 31 + Integer.hashCode(this.onlineCount)) * 31 + Long.hashCode(this.playbackSessionId)) * 31 + this.liveAccess.hashCode()) * 31 + Boolean.hashCode(this.liveAccessResolved);
    }

    public final String getRoomId() {
        return this.roomId;
    }

    public final String getRtcChannel() {
        return this.rtcChannel;
    }

    public final String getRtcToken() {
        return this.rtcToken;
    }

    public final int getRtcUid() {
        return this.rtcUid;
    }

    public final long getTokenExpireAt() {
        return this.tokenExpireAt;
    }

    public final Map<String, Object> toMap() {
        // Keys mirror field names except rtcUid, which appears as "uid". liveAccess becomes a
        // nested map, numbers are boxed, and insertion order is kept.
        return MapsKt.mapOf(TuplesKt.to("roomId", this.roomId), TuplesKt.to("sessionId", Long.valueOf(this.sessionId)), TuplesKt.to("rtcChannel", this.rtcChannel), TuplesKt.to("rtcToken", this.rtcToken), TuplesKt.to("uid", Integer.valueOf(this.rtcUid)), TuplesKt.to("hostUid", Integer.valueOf(this.hostUid)), TuplesKt.to("imChannel", this.imChannel), TuplesKt.to("imAppKey", this.imAppKey), TuplesKt.to("imUserId", this.imUserId), TuplesKt.to("imToken", this.imToken), TuplesKt.to("tokenExpireAt", Long.valueOf(this.tokenExpireAt)), TuplesKt.to("onlineCount", Integer.valueOf(this.onlineCount)), TuplesKt.to("playbackSessionId", Long.valueOf(this.playbackSessionId)), TuplesKt.to("liveAccess", this.liveAccess.toMap()), TuplesKt.to("liveAccessResolved", Boolean.valueOf(this.liveAccessResolved)));
    }

    @Override
    public String toString() {
        String roomId = this.roomId;
        long sessionId = this.sessionId;
        String rtcChannel = this.rtcChannel;
        String rtcToken = this.rtcToken;
        int rtcUid = this.rtcUid;
        int hostUid = this.hostUid;
        String imChannel = this.imChannel;
        String imAppKey = this.imAppKey;
        String imUserId = this.imUserId;
        String imToken = this.imToken;
        long tokenExpireAt = this.tokenExpireAt;
        int onlineCount = this.onlineCount;
        long playbackSessionId = this.playbackSessionId;
        LiveAccessState liveAccess = this.liveAccess;
        boolean liveAccessResolved = this.liveAccessResolved;
        // Writes every field verbatim in declaration order, the token strings included.
        StringBuilder sb = new StringBuilder("LiveEnterSession(roomId=");
        sb.append(roomId);
        sb.append(", sessionId=");
        sb.append(sessionId);
        sb.append(", rtcChannel=");
        sb.append(rtcChannel);
        sb.append(", rtcToken=");
        sb.append(rtcToken);
        sb.append(", rtcUid=");
        sb.append(rtcUid);
        sb.append(", hostUid=");
        sb.append(hostUid);
        sb.append(", imChannel=");
        sb.append(imChannel);
        sb.append(", imAppKey=");
        sb.append(imAppKey);
        sb.append(", imUserId=");
        sb.append(imUserId);
        sb.append(", imToken=");
        sb.append(imToken);
        sb.append(", tokenExpireAt=");
        sb.append(tokenExpireAt);
        sb.append(", onlineCount=");
        sb.append(onlineCount);
        sb.append(", playbackSessionId=");
        sb.append(playbackSessionId);
        sb.append(", liveAccess=");
        sb.append(liveAccess);
        sb.append(", liveAccessResolved=");
        sb.append(liveAccessResolved);
        sb.append(")");
        return sb.toString();
    }
}
