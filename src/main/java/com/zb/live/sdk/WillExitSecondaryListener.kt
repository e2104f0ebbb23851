package com.zb.live.sdk

/**
 * 通知回调二级页即将退出:调用 [LiveContainerCallback.willExitSecondary]。
 */
internal val WillExitSecondaryListener = { it: LiveContainerCallback -> it.willExitSecondary() }
