package app.browser

/** Where the host shows its own tabs around an embedded container. */
enum class EmbedMode {
    BOTTOM_TABS,
    TOP_TABS,
}
