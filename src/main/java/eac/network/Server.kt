package eac.network

import eac.common.Tools
import java.net.InetSocketAddress
import java.net.ServerSocket

/**
 * Server accepting TCP connections on the port. Each accepted connection is handed to onConnected, then started
 */
class Server(val port: Int, val protocol: Protocol) : Thread("Server:$port") {

    enum class Protocol { TCP, UDP }

    private val connections = mutableListOf<Connection>()

    @Volatile private var serverSocket: ServerSocket? = null

    @Volatile private var processing = true

    private var onError: (Server, Throwable) -> Boolean = { _, _ -> false }

    private var onConnected: (Connection) -> Unit = {}

    init {
        if (protocol != Protocol.TCP) throw IllegalArgumentException("Only TCP is served")
    }

    /**
     * Error handler: true stops the server
     */
    fun setOnError(l: (Server, Throwable) -> Boolean): Server {
        onError = l
        return this
    }

    /**
     * Handler of a new connection, called before the connection starts
     */
    fun setOnConnected(l: (Connection) -> Unit): Server {
        onConnected = l
        return this
    }

    override fun run() {
        while (processing) {
            var socket = serverSocket
            try {
                if (socket == null) {
                    socket = ServerSocket()
                    serverSocket = socket
                    if (!processing) socket.close()
                    socket.bind(InetSocketAddress(port))
                }
                val connection = Tcp(socket.accept(), this)
                synchronized(connections) { connections.add(connection) }
                onConnected(connection)
                connection.start()
            } catch (e: Exception) {
                if (!processing || onError(this, e)) break
                // Bind again after a pause
                if (socket?.isBound != true) {
                    socket?.close()
                    serverSocket = null
                    Tools.sleep(BIND_PAUSE)
                }
            }
        }
        shutdown()
    }

    /**
     * Drops the connection from the server's list
     */
    internal fun onDisconnected(connection: Connection) {
        synchronized(connections) { connections.remove(connection) }
    }

    /**
     * Stops accepting and shuts down the server's connections
     */
    fun shutdown() {
        processing = false
        Tools.tryCatch { serverSocket?.close() }
        synchronized(connections) { connections.toList().also { connections.clear() } }.forEach { it.shutdown() }
    }

    companion object {
        private const val BIND_PAUSE = 1000L
    }
}
