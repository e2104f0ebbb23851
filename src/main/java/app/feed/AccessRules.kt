package app.feed

object AccessRules {
    /**
     * True while the paid-access gate is in force: before the page reports the access state, or in
     * paid mode without entitlement. Free mode or an entitled user lifts it.
     */
    fun isPaidAccessAllowed(resolved: Boolean, mode: String, entitled: Boolean): Boolean =
        !resolved || (mode == "paid" && !entitled)

    /** Under the gate only the centre room with a known per-room answer may show its video. */
    fun isAccessAllowed(guardRequired: Boolean, center: Boolean, known: Boolean): Boolean =
        !guardRequired || (center && known)
}
