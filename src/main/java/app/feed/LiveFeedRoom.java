/*
 * Holds one live room from the feed as an immutable value: display text and images, host identity,
 * the RTC channel, token and uid used to join, popularity counters, and live, ticket and show
 * status codes. The main constructor rejects null strings. A second constructor fills defaults for
 * arguments picked by a bit mask, and copy and copy$default build changed copies the same way.
 * canJoinRtc combines isLive with the channel and token. equals, hashCode and toString each cover
 * all fifteen fields, so two rooms are equal only when every field matches.
 */
package app.feed;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class LiveFeedRoom {
    public final String roomId;
    public final String title;
    public final String coverUrl;
    public final String hostName;
    public final String hostAvatar;
    /**
     * hostUid and rtcUid are separate ints, which LiveFeedRoomMapKt exports as rtc_host_uid and
     * rtc_token_uid.
     */
    public final int hostUid;
    public final String rtcChannel;
    public final String rtcToken;
    public final int rtcUid;
    /**
     * heat and onlineCount are longs, and the mask constructor defaults both to 0.
     */
    public final long heat;
    public final long onlineCount;
    /**
     * isLive is the only field whose mask default is true, so a room built with bit 2048 set
     * counts as live.
     */
    public final boolean isLive;
    /**
     * ticketShowStatus and showStatus are plain ints with no range check here.
     * StatusPolicy.isSpecialStatus treats 2 and -1 as special, and TicketPolicy.clampTicketStatus
     * can force a value into 0..2.
     */
    public final int ticketShowStatus;
    /**
     * StatusPolicy.isPaid compares liveKind against "show", and RoomJsonKt.parseShowStatus
     * compares the JSON live_kind against the same value.
     */
    public final String liveKind;
    public final int showStatus;

    /**
     * Every String parameter goes through checkNotNullParameter, which throws on null before any
     * field is set; the int, long and boolean parameters cannot be null. Empty or blank strings
     * are accepted, which is why canJoinRtc checks for blankness itself.
     */
    public LiveFeedRoom(String roomId, String title, String coverUrl, String hostName, String hostAvatar, int hostUid, String rtcChannel, String rtcToken, int rtcUid, long heat, long onlineCount, boolean isLive, int ticketShowStatus, String liveKind, int showStatus) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(coverUrl, "coverUrl");
        Intrinsics.checkNotNullParameter(hostName, "hostName");
        Intrinsics.checkNotNullParameter(hostAvatar, "hostAvatar");
        Intrinsics.checkNotNullParameter(rtcChannel, "rtcChannel");
        Intrinsics.checkNotNullParameter(rtcToken, "rtcToken");
        Intrinsics.checkNotNullParameter(liveKind, "liveKind");
        this.roomId = roomId;
        this.title = title;
        this.coverUrl = coverUrl;
        this.hostName = hostName;
        this.hostAvatar = hostAvatar;
        this.hostUid = hostUid;
        this.rtcChannel = rtcChannel;
        this.rtcToken = rtcToken;
        this.rtcUid = rtcUid;
        this.heat = heat;
        this.onlineCount = onlineCount;
        this.isLive = isLive;
        this.ticketShowStatus = ticketShowStatus;
        this.liveKind = liveKind;
        this.showStatus = showStatus;
    }

    public /* synthetic */ LiveFeedRoom(String roomId, String title, String coverUrl, String hostName, String hostAvatar, int hostUid, String rtcChannel, String rtcToken, int rtcUid, long heat, long onlineCount, boolean isLive, int ticketShowStatus, String liveKind, int showStatus, int mask, DefaultConstructorMarker marker) {
        // Each set bit of mask from 2 to 16384 replaces the matching argument, in parameter order,
        // with a default: "" for strings, 0 for numbers and true for isLive. No bit covers roomId,
        // so roomId is always taken as passed. Example: mask 2050 (2 + 2048) gives title "" and
        // isLive true and keeps the rest.
        this(roomId, (mask & 2) != 0 ? "" : title, (mask & 4) != 0 ? "" : coverUrl, (mask & 8) != 0 ? "" : hostName, (mask & 16) != 0 ? "" : hostAvatar, (mask & 32) != 0 ? 0 : hostUid, (mask & 64) != 0 ? "" : rtcChannel, (mask & 128) != 0 ? "" : rtcToken, (mask & 256) != 0 ? 0 : rtcUid, (mask & 512) != 0 ? 0 : heat, (mask & 1024) != 0 ? 0 : onlineCount, (mask & 2048) != 0 ? true : isLive, (mask & 4096) != 0 ? 0 : ticketShowStatus, (mask & 8192) != 0 ? "" : liveKind, (mask & 16384) != 0 ? 0 : showStatus);
    }

    public final String getRoomId() {
        return this.roomId;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getCoverUrl() {
        return this.coverUrl;
    }

    public final String getHostName() {
        return this.hostName;
    }

    public final String getHostAvatar() {
        return this.hostAvatar;
    }

    public final int getHostUid() {
        return this.hostUid;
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

    public final long getHeat() {
        return this.heat;
    }

    public final long getOnlineCount() {
        return this.onlineCount;
    }

    public final boolean isLive() {
        return this.isLive;
    }

    public final int getTicketShowStatus() {
        return this.ticketShowStatus;
    }

    public final String getLiveKind() {
        return this.liveKind;
    }

    public final int getShowStatus() {
        return this.showStatus;
    }

    /**
     * All three conditions must hold: the room is live and neither rtcChannel nor rtcToken is
     * blank (StringsKt.isBlank). A live room whose channel or token is blank cannot join.
     */
    public final boolean canJoinRtc() {
        return isLive() && !StringsKt.isBlank(this.rtcChannel) && !StringsKt.isBlank(this.rtcToken);
    }

    /**
     * Runs the same null checks as the constructor and returns a new room. This instance stays as
     * it was, because all of its fields are final.
     */
    public final LiveFeedRoom copy(String roomId, String title, String coverUrl, String hostName, String hostAvatar, int hostUid, String rtcChannel, String rtcToken, int rtcUid, long heat, long onlineCount, boolean isLive, int ticketShowStatus, String liveKind, int showStatus) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(coverUrl, "coverUrl");
        Intrinsics.checkNotNullParameter(hostName, "hostName");
        Intrinsics.checkNotNullParameter(hostAvatar, "hostAvatar");
        Intrinsics.checkNotNullParameter(rtcChannel, "rtcChannel");
        Intrinsics.checkNotNullParameter(rtcToken, "rtcToken");
        Intrinsics.checkNotNullParameter(liveKind, "liveKind");
        return new LiveFeedRoom(roomId, title, coverUrl, hostName, hostAvatar, hostUid, rtcChannel, rtcToken, rtcUid, heat, onlineCount, isLive, ticketShowStatus, liveKind, showStatus);
    }

    public static /* synthetic */ LiveFeedRoom copy$default(LiveFeedRoom liveFeedRoom, String roomId, String title, String coverUrl, String hostName, String hostAvatar, int hostUid, String rtcChannel, String rtcToken, int rtcUid, long heat, long onlineCount, boolean isLive, int ticketShowStatus, String liveKind, int showStatus, int mask, Object unused) {
        // Here a set bit keeps this room's current value instead of the passed one, with bit 1 for
        // roomId through bit 16384 for showStatus. Example: to change only heat, a caller sets
        // every bit except 512, that is mask 32767 - 512 = 32255.
        return liveFeedRoom.copy((mask & 1) != 0 ? liveFeedRoom.roomId : roomId, (mask & 2) != 0 ? liveFeedRoom.title : title, (mask & 4) != 0 ? liveFeedRoom.coverUrl : coverUrl, (mask & 8) != 0 ? liveFeedRoom.hostName : hostName, (mask & 16) != 0 ? liveFeedRoom.hostAvatar : hostAvatar, (mask & 32) != 0 ? liveFeedRoom.hostUid : hostUid, (mask & 64) != 0 ? liveFeedRoom.rtcChannel : rtcChannel, (mask & 128) != 0 ? liveFeedRoom.rtcToken : rtcToken, (mask & 256) != 0 ? liveFeedRoom.rtcUid : rtcUid, (mask & 512) != 0 ? liveFeedRoom.heat : heat, (mask & 1024) != 0 ? liveFeedRoom.onlineCount : onlineCount, (mask & 2048) != 0 ? liveFeedRoom.isLive : isLive, (mask & 4096) != 0 ? liveFeedRoom.ticketShowStatus : ticketShowStatus, (mask & 8192) != 0 ? liveFeedRoom.liveKind : liveKind, (mask & 16384) != 0 ? liveFeedRoom.showStatus : showStatus);
    }

    public String toString() {
        return "LiveFeedRoom(roomId=" + this.roomId + ", title=" + this.title + ", coverUrl=" + this.coverUrl + ", hostName=" + this.hostName + ", hostAvatar=" + this.hostAvatar + ", hostUid=" + this.hostUid + ", rtcChannel=" + this.rtcChannel + ", rtcToken=" + this.rtcToken + ", rtcUid=" + this.rtcUid + ", heat=" + this.heat + ", onlineCount=" + this.onlineCount + ", isLive=" + this.isLive + ", ticketShowStatus=" + this.ticketShowStatus + ", liveKind=" + this.liveKind + ", showStatus=" + this.showStatus + ')';
    }

    public int hashCode() {
        int hashCode = this.roomId.hashCode();
        int hashCode2 = this.title.hashCode();
        int hashCode3 = this.coverUrl.hashCode();
        int hashCode4 = this.hostName.hashCode();
        int hashCode5 = this.hostAvatar.hashCode();
        int hashCode6 = Integer.hashCode(this.hostUid);
        int hashCode7 = this.rtcChannel.hashCode();
        int hashCode8 = this.rtcToken.hashCode();
        int hashCode9 = Integer.hashCode(this.rtcUid);
        int hashCode10 = Long.hashCode(this.heat);
        int hashCode11 = Long.hashCode(this.onlineCount);
        int hashCode12 = Boolean.hashCode(this.isLive);
        // Folds the fifteen field hashes in declaration order, multiplying by 31 at each step; int
        // overflow just wraps. It uses the same fields as equals, so equal rooms hash the same.
        return (((((((((((((((((((((((((((hashCode * 31) + hashCode2) * 31) + hashCode3) * 31) + hashCode4) * 31) + hashCode5) * 31) + hashCode6) * 31) + hashCode7) * 31) + hashCode8) * 31) + hashCode9) * 31) + hashCode10) * 31) + hashCode11) * 31) + hashCode12) * 31) + Integer.hashCode(this.ticketShowStatus)) * 31) + this.liveKind.hashCode()) * 31) + Integer.hashCode(this.showStatus);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LiveFeedRoom)) {
            return false;
        }
        LiveFeedRoom liveFeedRoom = (LiveFeedRoom) obj;
        // Strings are compared with Intrinsics.areEqual and primitives with !=, and the first
        // mismatch returns false. Two rooms with the same roomId but different heat are therefore
        // unequal, whereas RoomFilter deduplicates by roomId alone.
        if (!Intrinsics.areEqual(this.roomId, liveFeedRoom.roomId) || !Intrinsics.areEqual(this.title, liveFeedRoom.title) || !Intrinsics.areEqual(this.coverUrl, liveFeedRoom.coverUrl) || !Intrinsics.areEqual(this.hostName, liveFeedRoom.hostName) || !Intrinsics.areEqual(this.hostAvatar, liveFeedRoom.hostAvatar) || this.hostUid != liveFeedRoom.hostUid || !Intrinsics.areEqual(this.rtcChannel, liveFeedRoom.rtcChannel) || !Intrinsics.areEqual(this.rtcToken, liveFeedRoom.rtcToken) || this.rtcUid != liveFeedRoom.rtcUid || this.heat != liveFeedRoom.heat || this.onlineCount != liveFeedRoom.onlineCount || this.isLive != liveFeedRoom.isLive || this.ticketShowStatus != liveFeedRoom.ticketShowStatus || !Intrinsics.areEqual(this.liveKind, liveFeedRoom.liveKind) || this.showStatus != liveFeedRoom.showStatus) {
            return false;
        }
        return true;
    }
}
