package app.rtc;

/**
 * Why a view may show the stream: a decoded first frame from the engine, or a view rebound to a
 * session that is already rendering.
 */
public enum RtcRenderSignal {
    PHYSICAL_FIRST_FRAME,
    /**
     * No new frame is decoded; the session is already rendering.
     */
    VIEW_REBOUND
}
