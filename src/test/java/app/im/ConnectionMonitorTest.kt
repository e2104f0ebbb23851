package app.im

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.im.ChatMessage
import stubs.im.ChatService

@RunWith(RobolectricTestRunner::class)
class ConnectionMonitorTest {
    private val monitor = ConnectionMonitor(RuntimeEnvironment.getApplication())
    private val events = mutableListOf<Pair<String, Map<String, Any?>>>()

    @Test
    fun connectReachesConnectedAndReportsState() {
        monitor.setStateListener { event, data -> events += event to data }
        monitor.connect("key", "u1", "t1", 1)
        assertEquals("connected", monitor.state().account)
        assertEquals(listOf("im_state" to "connected"), events.map { it.first to it.second["accountState"] })
    }

    @Test
    fun pushedMessagesReachMessageListener() {
        monitor.setMessageListener { event, data -> events += event to data }
        monitor.connect("key", "u2", "t", 1)
        monitor.applyRoom("r2", 1)
        ChatService.push(ChatMessage(ChatMessage.Type.ROOM, "r2", "u9", mapOf("text" to "hi")))
        ChatService.push(ChatMessage(ChatMessage.Type.PRIVATE, "u2", "u9", mapOf("text" to "psst")))
        assertEquals(listOf("im_message" to "hi", "im_private" to "psst"), events.map { it.first to it.second["text"] })
    }

    @Test
    fun roomAppliedBeforeConnectIsJoinedAfter() {
        monitor.applyRoom("r3", 1)
        assertEquals("waiting_for_account", monitor.state().room)
        monitor.connect("key", "u3", "t", 1)
        assertEquals("joined" to "r3", monitor.state().let { it.room to it.joinedRoomId })
    }
}
