package app.rtc;

/**
 * Which video engine a LivePage drives.
 */
public enum RtcEngineKind {
    /**
     * The only engine kind this enum declares.
     */
    DEFAULT
}
