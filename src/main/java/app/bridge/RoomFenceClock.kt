package app.bridge

/**
 * Monotonic clock for IM room intents. Fences and join versions come from one counter, so a fence
 * issued after a join reservation outranks it and invalidates every older room intent.
 */
internal class RoomFenceClock {
    /** A join reserved under the fence current at the time. */
    data class JoinVersions(val fenceVersion: Long, val joinVersion: Long)

    private var counter = 0L
    /**
     * Zero until the first fence is issued; a join reserved before then carries fence 0.
     */
    private var fence = 0L

    /** Issues a new fence; every join reserved before it is stale. */
    @Synchronized
    fun advanceFence(): Long {
        // The fence takes the next counter value, so it is above every join version handed out so
        // far.
        fence = ++counter
        return fence
    }

    /** Returns the current fence and a fresh join version above it. */
    @Synchronized
    fun reserveJoin(): JoinVersions = JoinVersions(fence, ++counter)
}
