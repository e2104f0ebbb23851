package app.live.room

/** Whether the container shows the room feed or an entered room. */
enum class CoordinatorMode {
    FEED,
    ROOM,
}
