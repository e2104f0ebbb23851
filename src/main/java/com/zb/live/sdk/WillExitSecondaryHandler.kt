package com.zb.live.sdk

/**
 * 二级页即将离场时通知宿主侧 [LiveContainerCallback.willExitSecondary]。
 */
internal val WillExitSecondaryHandler = { it: LiveContainerCallback -> it.willExitSecondary() }
