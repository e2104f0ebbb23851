package com.zb.live.sdk

/** Colour theme of the live container; travels in the container's Intent and Fragment arguments. */
enum class LiveTheme {
    /**
     * Stored by name, so renaming a constant breaks saved Intents and arguments.
     */
    LIGHT,
    DARK,
}
