package app.bridge

/** How a full-screen container navigates between its top-level pages. */
enum class NavigationMode {
    /**
     * Top-level pages are reached from entries in the header.
     */
    HEADER_ENTRIES,
    /**
     * Top-level pages are reached from a bottom tab bar.
     */
    BOTTOM_TABS,
}
