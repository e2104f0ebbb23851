package com.zb.live.sdk

/**
 * 调用 [LiveContainerFragment.openFeedPage] 的操作。
 */
internal fun OpenFeedPageAction(fragment: LiveContainerFragment): () -> Unit = { fragment.openFeedPage() }
