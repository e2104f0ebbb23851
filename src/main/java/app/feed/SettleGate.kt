package app.feed

/** Hands each settle animation a token; only the latest open token is accepted at its end. */
class SettleGate {
    private var current = 0

    fun open(): Int = ++current

    fun accept(token: Int, canceled: Boolean): Boolean = !canceled && token == current

    fun reset() {
        // Moving past every token handed out makes all open tokens stale at once.
        current++
    }
}
