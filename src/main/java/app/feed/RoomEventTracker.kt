package app.feed

/** Room events the coordinator reports with a server reason code; log-only like [NativeDiagnostics]. */
object RoomEventTracker {
    /**
     * This is the same line as NativeDiagnostics.log, with reason placed after room.
     */
    fun track(event: String, roomId: String, reason: Int, detail: String = "") =
        NativeDiagnostics.log(event, "room=$roomId reason=$reason $detail")
}
