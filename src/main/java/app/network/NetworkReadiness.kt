package app.network

/**
 * Whether the default network is known to carry validated internet. HTTP work waits on it, for a
 * bounded time, so a request is not sent while the network is still coming up.
 */
internal class NetworkReadiness(initiallyReady: Boolean) {
    private val lock = Object()
    private var ready = initiallyReady

    /** Blocks until the network is ready; false when the wait timed out. */
    fun await(timeoutMillis: Long = WAIT_MILLIS): Boolean = synchronized(lock) {
        // A fixed deadline means that early wakeups, or wakeups meant for other waiters, never
        // stretch the total wait past the timeout.
        val deadline = System.nanoTime() + timeoutMillis * 1_000_000L
        while (!ready) {
            // Rounded down to whole milliseconds; less than 1 ms left counts as timed out, since
            // wait(0) would block until notified.
            val left = (deadline - System.nanoTime()) / 1_000_000L
            if (left <= 0L) return false
            lock.wait(left)
        }
        true
    }

    /** A validated network is up: waiters proceed. */
    fun markReady() = synchronized(lock) {
        ready = true
        // Every waiter wakes, because all of them wait for the same condition.
        lock.notifyAll()
    }

    /** The default network changed: waiters hold until it is validated. */
    fun invalidate() = synchronized(lock) { ready = false }

    /**
     * Network changes cannot be observed, so no readiness will ever be reported: waiting would
     * only delay every request by the full timeout, and requests proceed at once instead.
     */
    fun markUnavailable() = markReady()

    private companion object {
        const val WAIT_MILLIS = 5_000L
    }
}
