package app.feed

/**
 * Examples: resolved with mode "paid" and not entitled gives false, while any other resolved mode
 * passes.
 */
object AccessRules {
    /** Live access once the page has reported it: free mode, or paid mode with entitlement. */
    fun isPaidAccessAllowed(resolved: Boolean, mode: String, entitled: Boolean): Boolean =
        resolved && (mode != "paid" || entitled)

    /** While the guard is required only the centre room with a known per-room answer shows its video. */
    fun isAccessAllowed(guardRequired: Boolean, center: Boolean, known: Boolean): Boolean =
        !guardRequired || (center && known)
}
