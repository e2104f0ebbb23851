/*
 * Holds the SDK setup values and picks the API base URL from debuggable; the feed and room-switch
 * settings always return fixed companion constants.
 */
package com.zb.live.sdk

data class LiveConfig @JvmOverloads constructor(
    val appId: String,
    val hostUid: String,
    val appSecret: String = "",
    val debuggable: Boolean = false,
    val seedDomain: String? = null,
) {
    /** Feed：空闲预加载延迟（毫秒） */
    val feedPagerIdlePreloadMs: Long get() = DEFAULT_FEED_PAGER_IDLE_PRELOAD_MS

    /** Feed：复用引擎 */
    val feedPagerEngineReuse: Boolean get() = DEFAULT_FEED_PAGER_ENGINE_REUSE

    /** 无感知切房 */
    val seamlessEnter: Boolean get() = DEFAULT_SEAMLESS_ENTER

    /**
     * Recomputed on each read: debuggable true gives the test URL, while false (the default) gives
     * production.
     */
    val apiBaseUrl: String
        get() = if (debuggable) TEST_API_BASE_URL else PROD_API_BASE_URL

    companion object {
        const val DEFAULT_FEED_PAGER_IDLE_PRELOAD_MS = 200L
        const val DEFAULT_FEED_PAGER_ENGINE_REUSE = true
        const val DEFAULT_SEAMLESS_ENTER = true

        const val TEST_API_BASE_URL = "https://test-api.example"

        const val PROD_API_BASE_URL = "https://prod-api.example"
    }
}
