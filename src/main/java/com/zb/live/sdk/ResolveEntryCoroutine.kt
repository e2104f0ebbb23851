package com.zb.live.sdk

import app.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import runtime.LiveVersionInfo

/**
 * Loads a resolved entry into the fragment's web view unless a newer resolve (or the end of the
 * view) made it stale, keeps its version info, then records the module entry in the background.
 */
internal fun resolveEntryCoroutine(
    fragment: LiveContainerFragment,
    generation: Int,
    info: LiveVersionInfo,
    entry: String,
) {
    // A newer resolve changes entryGeneration, and a destroyed fragment has no view to load into.
    // Either way this result is stale and is dropped.
    if (generation != fragment.entryGeneration || fragment.view == null) {
        Logger.info("LiveContainerFragment", "entry resolve dropped: stale generation=$generation")
        return
    }
    fragment.versionInfo = info
    Logger.info("LiveContainerFragment", "loading entry version=${info.toDisplayString()}")
    fragment.loadEntry(entry)
    // The module record runs on IO after the load starts, so a slow request never delays the page.
    fragment.scope.launch(Dispatchers.IO) { enterLiveModuleIfNeeded(info) }
}
