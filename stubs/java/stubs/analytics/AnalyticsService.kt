package stubs.analytics

import java.util.concurrent.CopyOnWriteArrayList

/** Stands in for the outside analytics service: it records, in memory, each event it is sent. */
object AnalyticsService {
    data class Event(
        val appId: String,
        val deviceId: String,
        val userId: String?,
        val name: String,
        val props: Map<String, Any?>,
        val time: Long,
    )

    val events: MutableList<Event> = CopyOnWriteArrayList()

    fun send(appId: String, deviceId: String, userId: String?, name: String, props: Map<String, Any?>) {
        events += Event(appId, deviceId, userId, name, props.toMap(), System.currentTimeMillis())
    }
}
