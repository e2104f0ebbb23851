/*
 * Turns a LiveFeedRoom into a string-keyed map with one entry per field, using the feed's
 * snake_case names.
 */
package app.feed;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class LiveFeedRoomMapKt {
    public static final Map<String, Object> toMap(LiveFeedRoom liveFeedRoom) {
        Intrinsics.checkNotNullParameter(liveFeedRoom, "<this>");
        // Several keys differ from the field names: coverUrl becomes cover, hostName becomes
        // nickname, hostAvatar becomes avatar, hostUid becomes rtc_host_uid, rtcUid becomes
        // rtc_token_uid and onlineCount becomes online. Numbers and the boolean are boxed.
        return MapsKt.mapOf(TuplesKt.to("room_id", liveFeedRoom.getRoomId()), TuplesKt.to("title", liveFeedRoom.getTitle()), TuplesKt.to("cover", liveFeedRoom.getCoverUrl()), TuplesKt.to("nickname", liveFeedRoom.getHostName()), TuplesKt.to("avatar", liveFeedRoom.getHostAvatar()), TuplesKt.to("rtc_host_uid", Integer.valueOf(liveFeedRoom.getHostUid())), TuplesKt.to("rtc_channel", liveFeedRoom.getRtcChannel()), TuplesKt.to("rtc_token", liveFeedRoom.getRtcToken()), TuplesKt.to("rtc_token_uid", Integer.valueOf(liveFeedRoom.getRtcUid())), TuplesKt.to("heat", Long.valueOf(liveFeedRoom.getHeat())), TuplesKt.to("online", Long.valueOf(liveFeedRoom.getOnlineCount())), TuplesKt.to("is_live", Boolean.valueOf(liveFeedRoom.isLive())), TuplesKt.to("ticket_show_status", Integer.valueOf(liveFeedRoom.getTicketShowStatus())), TuplesKt.to("live_kind", liveFeedRoom.getLiveKind()), TuplesKt.to("show_status", Integer.valueOf(liveFeedRoom.getShowStatus())));
    }
}
