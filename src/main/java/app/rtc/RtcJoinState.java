package app.rtc;

/**
 * Join state of the LivePage's RTC session.
 */
public enum RtcJoinState {
    /**
     * Declaration order fixes the ordinals: IDLE 0, JOINING 1, JOINED 2.
     */
    IDLE,
    JOINING,
    JOINED
}
