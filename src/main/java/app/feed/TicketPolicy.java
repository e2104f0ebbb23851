package app.feed;

import kotlin.ranges.RangesKt;

public final class TicketPolicy {
    public static final TicketPolicy INSTANCE = new TicketPolicy();

    public final boolean needsTicketRefresh(FeedContext feedContext, boolean active, int previous, int current) {
        // Widening to long before subtracting keeps the difference from overflowing int. Negative
        // statuses never trigger a refresh. Example: 0 to 2 refreshes, 1 to 2 does not.
        return feedContext == FeedContext.PURCHASED_TICKET && active && previous >= 0 && current >= 0 && Math.abs(((long) current) - ((long) previous)) > 1;
    }

    public final int clampTicketStatus(int status) {
        return RangesKt.coerceIn(status, 0, 2);
    }
}
