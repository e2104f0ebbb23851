/*
 * Runs live-module entry steps: an authorization check whose failure only logs a warning, then an
 * IM status query whose flags are logged. Any other exception is logged and swallowed so the UI
 * continues.
 */
package com.zb.live.sdk

import java.util.concurrent.CancellationException
import app.log.Logger
import app.bridge.SdkRuntime
import runtime.LiveVersionInfo

/**
 * 进入直播模块时的异步辅助:记录进入并查询已有账户的 IM 状态。
 *
 * 失败时只记录日志,不阻塞界面;取消异常继续抛出。
 *
 * @param info 直播版本信息。
 */
internal suspend fun enterLiveModuleIfNeeded(
    info: LiveVersionInfo,
) {
    val sdkRuntime = SdkRuntime
    try {
        if (!sdkRuntime.checkAuthorization(info)) {
            Logger.warn("LiveContainerFragment", "live module enter record failed; continuing without blocking UI")
        }
        // Runs even when the authorization check returned false.
        val status = sdkRuntime.ensureImConnectedIfExisting()
        Logger.info(
            "LiveContainerFragment",
            "live module IM existing-account exists=${status.exists} started=${status.started} connected=${status.connected}",
        )
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates; otherwise the Exception catch below would
        // swallow it.
        throw e
    } catch (e: Exception) {
        Logger.error("LiveContainerFragment", "live module startup failed; continuing without blocking UI", e)
    }
}
