package app.browser

/** Whether the page shown is the container's entry page or one opened from it. */
enum class PageLevel {
    PRIMARY,
    SECONDARY,
}
