/*
 * Carries one page of recommended rooms along with the pool token, the page number and a flag that
 * tells whether more pages follow. It is an immutable holder: copy and copy$default return new
 * instances, and equals and hashCode use all four fields.
 */
package app.feed;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class RecommendPage {
    public final boolean hasMore;
    public final int page;
    public final String poolToken;
    public final List<LiveFeedRoom> rooms;

    public RecommendPage(List<LiveFeedRoom> rooms, String poolToken, int page, boolean hasMore) {
        Intrinsics.checkNotNullParameter(rooms, "rooms");
        Intrinsics.checkNotNullParameter(poolToken, "poolToken");
        // The list is stored as given, so a copy that keeps rooms shares the same list object with
        // this page.
        this.rooms = rooms;
        this.poolToken = poolToken;
        this.page = page;
        this.hasMore = hasMore;
    }

    public final List<LiveFeedRoom> getRooms() {
        return this.rooms;
    }

    public final String getPoolToken() {
        return this.poolToken;
    }

    public final int getPage() {
        return this.page;
    }

    public final boolean getHasMore() {
        return this.hasMore;
    }

    public final RecommendPage copy(List<LiveFeedRoom> rooms, String poolToken, int page, boolean hasMore) {
        Intrinsics.checkNotNullParameter(rooms, "rooms");
        Intrinsics.checkNotNullParameter(poolToken, "poolToken");
        return new RecommendPage(rooms, poolToken, page, hasMore);
    }

    public static /* synthetic */ RecommendPage copy$default(RecommendPage recommendPage, List<LiveFeedRoom> rooms, String poolToken, int page, boolean hasMore, int mask, Object unused) {
        // A set mask bit keeps this page's value: 1 for rooms, 2 for poolToken, 4 for page and 8
        // for hasMore. Example: mask 13 (1 + 4 + 8) replaces only poolToken.
        if ((mask & 1) != 0) {
            rooms = recommendPage.rooms;
        }
        if ((mask & 2) != 0) {
            poolToken = recommendPage.poolToken;
        }
        if ((mask & 4) != 0) {
            page = recommendPage.page;
        }
        if ((mask & 8) != 0) {
            hasMore = recommendPage.hasMore;
        }
        return recommendPage.copy(rooms, poolToken, page, hasMore);
    }

    public String toString() {
        return "RecommendPage(rooms=" + this.rooms + ", poolToken=" + this.poolToken + ", page=" + this.page + ", hasMore=" + this.hasMore + ')';
    }

    public int hashCode() {
        // Combines the four field hashes in declaration order with the multiply-by-31 step, so
        // equal pages hash the same.
        int hashCode = ((this.rooms.hashCode() * 31) + this.poolToken.hashCode()) * 31;
        int hashCode2 = Integer.hashCode(this.page);
        int hashCode3 = Boolean.hashCode(this.hasMore);
        return ((hashCode + hashCode2) * 31) + hashCode3;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RecommendPage)) {
            return false;
        }
        RecommendPage recommendPage = (RecommendPage) obj;
        // rooms is compared with the list's equals, which checks LiveFeedRoom.equals element by
        // element in order, so both the order of the rooms and every room field matter.
        if (!Intrinsics.areEqual(this.rooms, recommendPage.rooms) || !Intrinsics.areEqual(this.poolToken, recommendPage.poolToken) || this.page != recommendPage.page || this.hasMore != recommendPage.hasMore) {
            return false;
        }
        return true;
    }
}
