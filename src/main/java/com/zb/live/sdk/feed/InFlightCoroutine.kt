package com.zb.live.sdk.feed

import kotlinx.coroutines.Job

class InFlightCoroutine(private val controller: LiveFeedController) {
  suspend fun run(): Job? {
    // A finished or cancelled job counts as no request in flight.
    return controller.inFlight?.takeIf { it.isActive }
  }
}
