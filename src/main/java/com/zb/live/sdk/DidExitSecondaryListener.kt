package com.zb.live.sdk

/**
 * 二级页退出完成后通知回调 [LiveContainerCallback.didExitSecondary]。
 */
internal val DidExitSecondaryListener = { it: LiveContainerCallback -> it.didExitSecondary() }
