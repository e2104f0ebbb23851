package app.live.room

/** What the player surface shows over the feed: the centre room's preview, an entered room, or an error. */
enum class LiveOverlay {
    FEED_PREVIEW,
    LIVE_ROOM,
    ERROR,
}
