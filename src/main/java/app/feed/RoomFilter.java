/*
 * Helpers for paging through the feed: one decides whether to fetch again after an empty result,
 * and the other drops rooms already seen.
 */
package app.feed;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class RoomFilter {
    public static final RoomFilter INSTANCE = new RoomFilter();

    public static boolean shouldRetry(int count, boolean hasMore, int attempts) {
        // Retries only when the last fetch returned no rooms but more are promised, and only for
        // attempts 0, 1 and 2; attempt 3 stops.
        return count == 0 && hasMore && attempts < 3;
    }

    // Keeps rooms with a non-blank id not seen before and records their ids in knownRoomIds.
    public static List<LiveFeedRoom> filterNewRooms(Set<String> knownRoomIds, List<LiveFeedRoom> incoming) {
        Intrinsics.checkNotNullParameter(knownRoomIds, "knownRoomIds");
        Intrinsics.checkNotNullParameter(incoming, "incoming");
        List<LiveFeedRoom> newRooms = new ArrayList<>();
        for (LiveFeedRoom liveFeedRoom : incoming) {
            // Blank ids are rejected before add, so they never enter the set. add returns false
            // for an id already present, which also drops a second copy of an id within the same
            // incoming list.
            if (!(StringsKt.isBlank(liveFeedRoom.getRoomId()) || !knownRoomIds.add(liveFeedRoom.getRoomId()))) {
                newRooms.add(liveFeedRoom);
            }
        }
        return newRooms;
    }
}
