package com.zb.live.sdk

/** Host callbacks around leaving a secondary page of the live container, and its tab switch requests. */
interface LiveContainerCallback {
    /**
     * Paired with didExitSecondary: one before a secondary page is left, one after.
     */
    fun willExitSecondary()

    fun didExitSecondary()

    /** The page asks the host (which owns its tabs) for the "next" or "previous" tab; on the main thread. */
    fun onRequestHostTabSwitch(direction: String) {}
}
