package app.browser

/** How an embedded container presents its secondary pages. */
enum class SecondaryPresentation {
    /**
     * AUTOMATIC is the only value, so a `when` over this enum needs one branch.
     */
    AUTOMATIC,
}
