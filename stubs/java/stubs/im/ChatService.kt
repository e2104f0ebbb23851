package stubs.im

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Stands in for the outside IM chat service and its client library: an in-process service where
 * clients log in with an app key, user id and token, join chat rooms and receive the messages the
 * service pushes (room messages, private messages, room events). Tests push with [push]. A second
 * login of the same user under the same app key kicks the first, as a chat service does.
 */
object ChatService {
    const val OK = 0
    const val ERR_INVALID_CREDENTIALS = 401
    const val ERR_NOT_LOGGED_IN = 403
    const val KICKED = 409

    private val clients = CopyOnWriteArraySet<ChatClient>()

    /** Delivers [message] to every logged-in client it is addressed to; returns how many got it. */
    fun push(message: ChatMessage): Int {
        val targets = clients.filter { it.accepts(message) }
        targets.forEach { it.listener?.onMessage(message) }
        return targets.size
    }

    internal fun login(client: ChatClient, userId: String, token: String): Int {
        if (client.appKey.isBlank() || userId.isBlank() || token.isBlank()) return ERR_INVALID_CREDENTIALS
        clients.filter { it !== client && it.appKey == client.appKey && it.userId == userId }.forEach {
            clients.remove(it)
            it.kicked()
        }
        clients += client
        return OK
    }

    internal fun logout(client: ChatClient) {
        clients.remove(client)
    }
}

/** One connection to [ChatService] under an app key. */
class ChatClient(val appKey: String) {
    interface Listener {
        fun onMessage(message: ChatMessage)
        fun onDisconnected(code: Int)
    }

    @Volatile var listener: Listener? = null
    @Volatile var userId: String? = null
        private set
    private var token = ""
    private val rooms = CopyOnWriteArraySet<String>()

    fun login(userId: String, token: String): Int {
        val code = ChatService.login(this, userId, token)
        if (code == ChatService.OK) {
            this.userId = userId
            this.token = token
        }
        return code
    }

    fun logout() {
        ChatService.logout(this)
        userId = null
        rooms.clear()
    }

    fun renewToken(token: String): Int {
        if (userId == null) return ChatService.ERR_NOT_LOGGED_IN
        if (token.isBlank()) return ChatService.ERR_INVALID_CREDENTIALS
        this.token = token
        return ChatService.OK
    }

    fun joinRoom(roomId: String): Int {
        if (userId == null) return ChatService.ERR_NOT_LOGGED_IN
        rooms += roomId
        return ChatService.OK
    }

    fun leaveRoom(roomId: String) {
        rooms.remove(roomId)
    }

    internal fun accepts(message: ChatMessage): Boolean =
        if (message.type == ChatMessage.Type.PRIVATE) message.to == userId else message.to in rooms

    internal fun kicked() {
        userId = null
        rooms.clear()
        listener?.onDisconnected(ChatService.KICKED)
    }
}

/** A message the service pushes: [to] is the room id, or the user id for a private message. */
data class ChatMessage(val type: Type, val to: String, val from: String, val body: Map<String, Any?>) {
    enum class Type { ROOM, PRIVATE, ROOM_EVENT }
}
