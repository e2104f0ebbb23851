package com.zb.live.sdk

import app.live.room.CoordinatorMode
import app.live.room.LiveRoomCoordinator

/**
 * 配置供给方:从 [LiveRoomCoordinator] 取当前模式。
 */
internal fun ConfigSupplier(coordinator: LiveRoomCoordinator): () -> CoordinatorMode = {
    coordinator.mode
}
