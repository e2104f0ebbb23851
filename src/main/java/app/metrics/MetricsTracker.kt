package app.metrics

import android.content.Context
import com.zb.live.sdk.LiveConfig
import stubs.analytics.AnalyticsService
import java.util.UUID

/** Sends SDK events to the analytics service under the current identity and this device's id. */
class MetricsTracker(context: Context, config: LiveConfig) {
    private val prefs = context.getSharedPreferences("live_sdk_metrics", Context.MODE_PRIVATE)
    /**
     * Null until applyIdentity runs, so earlier events are sent without a user id.
     */
    @Volatile private var userId: String? = null
    /**
     * Starts as the config's app id until applyIdentity replaces it.
     */
    @Volatile private var appId: String = config.appId

    fun applyIdentity(userId: String, appId: String) {
        this.userId = userId
        this.appId = appId
    }

    fun track(name: String, props: Map<String, Any?>) {
        AnalyticsService.send(appId, deviceId(), userId, name, props)
    }

    /** A random id made once and kept in the app's preferences, so it survives restarts. */
    @Synchronized
    fun deviceId(): String = prefs.getString(KEY_DEVICE_ID, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
    }
}
