package app.feed;

import D4.m_2;

import E4.F_2;

import R4.l_2;

import java.util.Map;

public final class LiveFeedRoomMapKt {
    /**
     * Keys follow wire names rather than field names, for example coverUrl becomes "cover",
     * hostUid "rtc_host_uid" and rtcUid "rtc_token_uid". Renaming a key changes what readers of
     * the map find. Primitive fields are boxed.
     */
    public static final Map<String, Object> toMap(LiveFeedRoom liveFeedRoom) {
        l_2.f(liveFeedRoom, "<this>");
        return F_2.h(m_2.a("room_id", liveFeedRoom.getRoomId()), m_2.a("title", liveFeedRoom.getTitle()), m_2.a("cover", liveFeedRoom.getCoverUrl()), m_2.a("nickname", liveFeedRoom.getHostName()), m_2.a("avatar", liveFeedRoom.getHostAvatar()), m_2.a("rtc_host_uid", Integer.valueOf(liveFeedRoom.getHostUid())), m_2.a("rtc_channel", liveFeedRoom.getRtcChannel()), m_2.a("rtc_token", liveFeedRoom.getRtcToken()), m_2.a("rtc_token_uid", Integer.valueOf(liveFeedRoom.getRtcUid())), m_2.a("heat", Long.valueOf(liveFeedRoom.getHeat())), m_2.a("online", Long.valueOf(liveFeedRoom.getOnlineCount())), m_2.a("is_live", Boolean.valueOf(liveFeedRoom.isLive())), m_2.a("ticket_show_status", Integer.valueOf(liveFeedRoom.getTicketShowStatus())), m_2.a("live_kind", liveFeedRoom.getLiveKind()), m_2.a("show_status", Integer.valueOf(liveFeedRoom.getShowStatus())));
    }
}
