package app.feed;

public final class StatusPolicy {
    public static final StatusPolicy INSTANCE = new StatusPolicy();

    public final boolean isSpecialStatus(int status) {
        return status == 2 || status == -1;
    }

    /**
     * Statuses 2 and -1 need both allowed and ready. Every other status is always allowed.
     */
    public final boolean allowsAction(int status, boolean allowed, boolean ready) {
        return !isSpecialStatus(status) || (allowed && ready);
    }
}
