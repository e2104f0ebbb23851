/*
 * Builds LiveFeedRoom values from org.json objects: parseRoomList walks an array and calls
 * parseRoom for each object, which fills the constructor in parameter order.
 */
package app.feed

import org.json.JSONArray
import org.json.JSONObject

/** Reads feed rooms from the wire keys the backend and the page use (see [toMap]). */
object RoomParser {
    /**
     * Entries that are not JSON objects, such as nulls or strings, are skipped, so the result can
     * be shorter than the array.
     */
    fun parseRoomList(array: JSONArray): List<LiveFeedRoom> =
        (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::parseRoom) }

    /**
     * A missing key gives the opt default (empty string or 0), except is_live, which defaults to
     * true. live_kind and show_status fall back to liveKind and showStatus when the first key is
     * absent.
     */
    fun parseRoom(json: JSONObject): LiveFeedRoom = LiveFeedRoom(
        json.optString("room_id"),
        json.optString("title"),
        json.optString("cover"),
        json.optString("nickname"),
        json.optString("avatar"),
        json.optInt("rtc_host_uid"),
        json.optString("rtc_channel"),
        json.optString("rtc_token"),
        json.optInt("rtc_token_uid"),
        json.optLong("heat"),
        json.optLong("online"),
        json.optBoolean("is_live", true),
        RoomJsonKt.parseShowStatus(json),
        json.optString("live_kind", json.optString("liveKind")),
        json.optInt("show_status", json.optInt("showStatus")),
    )
}
