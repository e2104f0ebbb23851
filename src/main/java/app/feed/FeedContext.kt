package app.feed

/**
 * Which list the native feed shows. [key] is the value the page sends as `feedContext` and gets
 * back as `feedNavContext`.
 */
enum class FeedContext(val key: String) {
    /**
     * Keys are wire values the page sends, so renaming one breaks the page contract.
     */
    RECOMMEND("recommend"),
    DISCOVER_FEED("discover_feed"),
    FOLLOW_RECOMMEND("follow_recommend"),
    FOLLOWING("following"),
    PURCHASED_TICKET("purchased_ticket");

    /** The four lists the backend serves page by page; a purchased-ticket pool never pages. */
    fun isPaged(): Boolean = this != PURCHASED_TICKET

    fun isPageable(): Boolean = isPaged()

    fun navContext(): String = key

    companion object {
        /**
         * This is an exact key match; null or unknown values give null.
         */
        fun parse(value: String?): FeedContext? = entries.firstOrNull { it.key == value }
    }
}
