package app.live.room;

/**
 * Whether the container shows the room feed or a live room.
 */
public enum CoordinatorMode {
    /**
     * FEED scrolls through rooms; ROOM means one room is entered.
     */
    FEED,
    ROOM
}
