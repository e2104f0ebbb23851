package app.live.room;

/**
 * What the container's video layer shows: the feed preview, the live room, or an error.
 */
public enum LiveOverlay {
    FEED_PREVIEW,
    LIVE_ROOM,
    /**
     * The layer shows an error in place of any video.
     */
    ERROR
}
