package com.zb.live.sdk

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.bridge.SdkRuntime
import runtime.LiveVersionInfo

/**
 * 进入直播入口解析时的挂起函数。
 *
 * 取账户标识并由 [LiveVersionInfo.from] 创建版本信息,再切到主线程调度器执行
 * [resolveEntryCoroutine]。
 *
 * @param context 应用上下文。
 * @param fragment 当前直播容器 Fragment。
 * @param generation resolve 世代号。
 */
internal suspend fun resolveAndLoadEntry(
    context: Context,
    fragment: LiveContainerFragment,
    generation: Int,
) {
    val entryUrl = SdkRuntime.requirePackages().entryUrl()
    val liveVersionInfo = LiveVersionInfo.from(context, entryUrl)
    // The entry URL and version info are computed on the caller's dispatcher before switching;
    // only the entry resolution itself runs on the main thread, which it needs because it touches
    // the fragment.
    withContext(Dispatchers.Main) {
        resolveEntryCoroutine(fragment, generation, liveVersionInfo, entryUrl)
    }
}
