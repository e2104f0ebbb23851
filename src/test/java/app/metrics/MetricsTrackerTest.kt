/*
 * Checks that MetricsTracker.track sends one event to AnalyticsService with the identity set by
 * applyIdentity. The app id app2 replaces the one from LiveConfig, and the event carries the
 * tracker's device id, user chat-7, the name and the props.
 */
package app.metrics

import com.zb.live.sdk.LiveConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.analytics.AnalyticsService

@RunWith(RobolectricTestRunner::class)
class MetricsTrackerTest {
    @Test
    fun trackReachesAnalyticsWithIdentity() {
        val tracker = MetricsTracker(RuntimeEnvironment.getApplication(), LiveConfig("app1", "host1"))
        // Cleared after the tracker is built, so only the track call below is counted.
        AnalyticsService.events.clear()
        tracker.applyIdentity("chat-7", "app2")
        tracker.track("gift_sent", mapOf("count" to 3))
        val event = AnalyticsService.events.single()
        assertEquals(listOf("app2", tracker.deviceId(), "chat-7", "gift_sent", mapOf("count" to 3)),
            listOf(event.appId, event.deviceId, event.userId, event.name, event.props))
    }
}
