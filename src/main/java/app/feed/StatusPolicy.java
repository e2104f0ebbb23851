package app.feed;

public final class StatusPolicy {
    public static final StatusPolicy INSTANCE = new StatusPolicy();

    public static boolean isSpecialStatus(int status) {
        return status == 2 || status == -1;
    }

    /**
     * Statuses 2 and -1 need both allowed and ready. Every other status is always allowed.
     */
    public static boolean allowsAction(int status, boolean allowed, boolean ready) {
        return !isSpecialStatus(status) || (allowed && ready);
    }

    /** A show (ticketed) room, whose ticket mask is asked again before its preview. */
    public static boolean isPaid(String liveKind) {
        return "show".equals(liveKind);
    }
}
