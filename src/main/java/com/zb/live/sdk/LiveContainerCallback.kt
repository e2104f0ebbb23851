package com.zb.live.sdk

/** Host callbacks around leaving a secondary page of the live container. */
interface LiveContainerCallback {
    fun willExitSecondary()

    fun didExitSecondary()
}
