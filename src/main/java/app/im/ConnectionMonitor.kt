package app.im

import android.content.Context
import app.log.Logger
import stubs.im.ChatClient
import stubs.im.ChatMessage
import stubs.im.ChatService

/**
 * The SDK's IM connection over the chat service: one account (app key, user id, token) and at most
 * one chat room. State changes and received messages go to the listeners as (event, data):
 * "im_state" to the state listener, "im_message" (room) and "im_private" (one-to-one) to the
 * message listener, "im_room_event" to the room event listener.
 *
 * Account states: idle, connecting, connected, disconnected, stopped (IM disabled), terminal
 * (kicked by another login; not recovered by resume). Room states: none, waiting_for_account,
 * joining (connected, join not done), joined.
 */
class ConnectionMonitor(context: Context) : ChatClient.Listener {

    data class State(
        val account: String,
        val room: String,
        val userId: String?,
        val desiredRoomId: String?,
        val joinedRoomId: String?,
        val errorCode: Int?,
        val errorKind: String?,
        val recoverable: Boolean,
    )

    private var client: ChatClient? = null
    private var appKey = ""
    private var userId: String? = null
    private var token = ""
    /**
     * Long.MIN_VALUE lets the first connect pass whatever version it carries.
     */
    private var credentialVersion = Long.MIN_VALUE
    private var account = "idle"
    private var desiredRoomId: String? = null
    private var joinVersion = Long.MIN_VALUE
    /**
     * Long.MIN_VALUE lets any room version pass until a fence is raised.
     */
    private var fence = Long.MIN_VALUE
    private var joinedRoomId: String? = null
    private var errorCode: Int? = null
    private var errorKind: String? = null
    private var running = true
    private var released = false
    /**
     * The last state sent to the state listener; an equal state is not sent again.
     */
    private var published: State? = null

    /**
     * The listeners are volatile because they are read and called outside the lock.
     */
    @Volatile private var onClose: (() -> Unit)? = null
    @Volatile private var stateListener: ((String, Map<String, Any?>) -> Unit)? = null
    @Volatile private var messageListener: ((String, Map<String, Any?>) -> Unit)? = null
    @Volatile private var roomEventListener: ((String, Map<String, Any?>) -> Unit)? = null

    @Synchronized
    fun state(): State {
        val room = when {
            desiredRoomId == null -> "none"
            joinedRoomId == desiredRoomId -> "joined"
            account == "connected" -> "joining"
            else -> "waiting_for_account"
        }
        // Only a kick makes the state unrecoverable.
        return State(account, room, userId, desiredRoomId, joinedRoomId, errorCode, errorKind, account != "terminal")
    }

    fun setOnClose(handler: () -> Unit) {
        onClose = handler
    }

    fun setStateListener(listener: ((String, Map<String, Any?>) -> Unit)?) {
        stateListener = listener
    }

    fun setMessageListener(listener: ((String, Map<String, Any?>) -> Unit)?) {
        messageListener = listener
    }

    fun setRoomEventListener(listener: ((String, Map<String, Any?>) -> Unit)?) {
        roomEventListener = listener
    }

    fun detachListeners() {
        stateListener = null
        messageListener = null
        roomEventListener = null
    }

    /** Logs in with these credentials; a lower [credentialVersion] than the last one is stale and ignored. */
    fun connect(appKey: String, userId: String, token: String, credentialVersion: Long) {
        val closed = synchronized(this) {
            // An equal version passes, so a repeated connect with the same version still logs in
            // again.
            if (released || credentialVersion < this.credentialVersion) return
            this.credentialVersion = credentialVersion
            // The same account, still connected, only takes the new token.
            if (account == "connected" && appKey == this.appKey && userId == this.userId) {
                this.token = token
                client?.renewToken(token)
                // A room that was asked for but not yet joined is joined now.
                joinDesired()
                false
            } else {
                this.appKey = appKey
                this.userId = userId
                this.token = token
                login()
            }
        }
        // The listeners and the close handler run after the lock is released.
        settle(closed)
    }

    @Synchronized
    fun currentUserId(): String? = userId

    @Synchronized
    fun updateToken(token: String) {
        this.token = token
        client?.renewToken(token)
    }

    fun switchAccount(appKey: String, userId: String, token: String) {
        val closed = synchronized(this) {
            if (released) return
            this.appKey = appKey
            this.userId = userId
            this.token = token
            login()
        }
        settle(closed)
    }

    /** Reconnects with the last credentials when IM runs and the account is not connected or terminal. */
    fun resume() {
        val closed = synchronized(this) {
            // A kicked account is not logged in again here; connect and switchAccount still log it
            // in.
            if (released || !running || userId == null || account in setOf("connected", "connecting", "terminal")) return
            login()
        }
        settle(closed)
    }

    fun setImRunning(enabled: Boolean) {
        synchronized(this) {
            if (running == enabled) return
            running = enabled
            if (enabled) {
                // Enabling only clears the stopped state; a login waits for resume, connect or
                // switchAccount.
                if (account == "stopped") account = "idle"
            } else {
                dropClient()
                account = "stopped"
            }
        }
        publish()
    }

    /** Asks for [roomId]; it is joined once the account is connected. A version below the fence is stale. */
    fun applyRoom(roomId: String, joinVersion: Long) {
        synchronized(this) {
            // A version equal to the fence passes.
            if (released || joinVersion < fence) return
            // Moving to another room leaves the joined one first; asking again for the same room
            // keeps it.
            if (roomId != desiredRoomId) leaveJoined()
            desiredRoomId = roomId
            this.joinVersion = joinVersion
            joinDesired()
        }
        publish()
    }

    /** Raises the fence: a room asked for under an older join version is left and forgotten. */
    fun raiseFence(fence: Long) {
        synchronized(this) {
            if (fence <= this.fence) return
            this.fence = fence
            // A room asked for at or above the new fence stays desired and joined.
            if (desiredRoomId == null || joinVersion >= fence) return
            leaveJoined()
            desiredRoomId = null
        }
        publish()
    }

    /** The host Activity is gone: the room is left, the account stays connected. */
    fun onHostDetached() {
        synchronized(this) {
            leaveJoined()
            desiredRoomId = null
        }
        publish()
    }

    fun release() {
        synchronized(this) {
            released = true
            dropClient()
        }
        onClose = null
        detachListeners()
    }

    override fun onMessage(message: ChatMessage) {
        // The body map is added last, so a body key named from or to replaces the sender or
        // recipient.
        val data = mapOf("from" to message.from, "to" to message.to) + message.body
        when (message.type) {
            ChatMessage.Type.ROOM -> messageListener?.invoke("im_message", data)
            ChatMessage.Type.PRIVATE -> messageListener?.invoke("im_private", data)
            ChatMessage.Type.ROOM_EVENT -> roomEventListener?.invoke("im_room_event", data)
        }
    }

    override fun onDisconnected(code: Int) {
        synchronized(this) {
            // The client is already disconnected, so it is forgotten without a logout.
            client = null
            joinedRoomId = null
            account = if (code == ChatService.KICKED) "terminal" else "disconnected"
            errorCode = code
            errorKind = if (code == ChatService.KICKED) "kicked" else "connection_lost"
        }
        // Every disconnect, including a kick, runs the close handler.
        settle(true)
    }

    /** Logs in a fresh client (under the lock); returns true when the login failed. */
    private fun login(): Boolean {
        // The old client is detached and logged out first, so its callbacks no longer reach this
        // monitor.
        dropClient()
        val user = userId
        // With IM disabled or no user there is nothing to log in, and this does not count as a
        // closed connection.
        if (!running || user == null) return false
        val fresh = ChatClient(appKey).also { it.listener = this }
        account = "connecting"
        val code = fresh.login(user, token)
        if (code != ChatService.OK) {
            account = "disconnected"
            errorCode = code
            errorKind = "login_failed"
            return true
        }
        // Only a client whose login succeeded is kept.
        client = fresh
        account = "connected"
        errorCode = null
        errorKind = null
        joinDesired()
        return false
    }

    private fun joinDesired() {
        val room = desiredRoomId ?: return
        val current = client
        if (account != "connected" || current == null || joinedRoomId == room) return
        val code = current.joinRoom(room)
        if (code == ChatService.OK) {
            joinedRoomId = room
        } else {
            errorCode = code
            errorKind = "join_failed"
        }
    }

    private fun leaveJoined() {
        // The room is left only when one is joined.
        joinedRoomId?.let { client?.leaveRoom(it) }
        joinedRoomId = null
    }

    private fun dropClient() {
        client?.let {
            it.listener = null
            it.logout()
        }
        client = null
        joinedRoomId = null
    }

    /** Publishes the state, then runs the close handler when the connection closed. */
    private fun settle(closed: Boolean) {
        publish()
        if (closed) onClose?.invoke()
    }

    private fun publish() {
        // state() takes the lock itself; the compare and the store take it again, and the listener
        // is called without it.
        val st = state()
        synchronized(this) {
            if (st == published) return
            published = st
        }
        if (debug) Logger.debug("ConnectionMonitor", "state $st")
        // Each state value is sent under two keys, and the map carries version 1.
        stateListener?.invoke(
            "im_state",
            mapOf(
                "account" to st.account, "accountState" to st.account, "room" to st.room, "roomState" to st.room,
                "userId" to st.userId, "desiredRoomId" to st.desiredRoomId, "desiredChannel" to st.desiredRoomId,
                "joinedRoomId" to st.joinedRoomId, "joinedChannel" to st.joinedRoomId, "errorCode" to st.errorCode,
                "errorKind" to st.errorKind, "recoverable" to st.recoverable, "version" to 1,
            )
        )
    }

    companion object {
        @Volatile var debug = false
    }
}
