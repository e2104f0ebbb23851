/*
 * Exercises ConnectionMonitor with ChatService. connect moves the account state to connected and
 * tells the state listener. Pushed room and private messages reach the message listener. A room
 * applied before login is held until an account exists, and room joins are ordered by a fence
 * number. A second login for the same user ends the first monitor's session.
 */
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
    /**
     * Every listener appends its event name paired with its data map; each test reads single keys
     * from that map.
     */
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
        // The ROOM message targets the applied room r2 and the PRIVATE one the connected user u2;
        // they arrive as im_message and im_private.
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

    @Test
    fun newerFenceLeavesOlderRoomAndDropsStaleJoin() {
        monitor.connect("key", "u4", "t", 1)
        monitor.applyRoom("old", 5)
        // Raising the fence to 6 leaves room old. The later applyRoom with fence 5 is then too old
        // to join, so no room is held and a push to old reaches nobody (push returns 0).
        monitor.raiseFence(6)
        monitor.applyRoom("stale", 5)
        assertEquals(listOf("none", null), monitor.state().let { listOf(it.room, it.joinedRoomId) })
        assertEquals(0, ChatService.push(ChatMessage(ChatMessage.Type.ROOM, "old", "u9", emptyMap())))
    }

    @Test
    fun secondLoginKicksFirstToTerminal() {
        var closed = 0
        monitor.setOnClose { closed++ }
        monitor.connect("key", "u5", "t", 1)
        // A second monitor logging in as u5 displaces the first. After resume, the first reports
        // terminal and not recoverable, and its onClose has fired once.
        ConnectionMonitor(RuntimeEnvironment.getApplication()).connect("key", "u5", "t", 1)
        monitor.resume()
        assertEquals(listOf("terminal", false, 1), monitor.state().let { listOf(it.account, it.recoverable, closed) })
    }
}
