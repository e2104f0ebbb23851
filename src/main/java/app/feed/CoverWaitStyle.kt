package app.feed

/** How a cover waits for its stream: a blank placeholder under the loading spinner. */
enum class CoverWaitStyle { BLANK_LOADING }
