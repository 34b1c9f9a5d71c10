/*
 * Runs a TCP session on the connection's own thread. session() uses the socket from Server or
 * opens one. exchange() then alternates sending queued data and reading with a short timeout until
 * processing ends, the socket closes or an error stops it. Stopping only clears processing, while
 * disconnect() closes the socket from any thread. The shared socket field is reset after each
 * session.
 */
package eac.network

import eac.common.Tools
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * TCP connection: an outgoing one runs one session, an incoming one is made by [Server]
 */
open class Tcp : Connection {
    // Socket of the current session
    @Volatile private var socket: Socket? = null

    constructor(host: String, port: Int) : super(host, port)

    constructor(address: InetAddress, port: Int) : super(address, port)

    /**
     * The accepted socket is kept so that session() skips open().
     */
    internal constructor(socket: Socket, server: Server) : super(socket.inetAddress, socket.port, server) {
        this.socket = socket
    }

    override val type: Int
        get() = TYPE_TCP

    /**
     * Runs a single session; a failed connect is not retried here.
     */
    override fun run() {
        session()
        status = STATUS_STOPPED
    }

    override fun close() {
        processing.set(false)
    }

    // What send() queued before goes out from the connection's thread, which then closes the socket
    override fun shutdown() {
        processing.set(false)
    }

    /**
     * Closing the socket from another thread makes a blocked connect or read throw, which ends the
     * session; close errors are ignored.
     */
    override fun disconnect() {
        Tools.tryCatch { socket?.close() }
    }

    /**
     * Connects and exchanges data until the session ends
     * @return Whether the session had connected
     */
    protected fun session(): Boolean {
        status = STATUS_CONNECTING
        onConnecting(this)
        val socket = try {
            this.socket ?: open()
        } catch (e: Exception) {
            this.socket = null
            // Errors caused by a stop are not reported.
            if (processing.get()) onError(this, e)
            return false
        }
        status = STATUS_CONNECTED
        onConnected(this)
        try {
            exchange(socket)
        } finally {
            // Runs even if exchange throws, so the socket is closed and listeners get the
            // disconnect.
            disconnect()
            this.socket = null
            status = STATUS_DISCONNECTED
            onDisconnected(this)
        }
        return true
    }

    private fun open(): Socket {
        val address = address ?: InetAddress.getByName(host).also { address = it }
        val socket = Socket()
        this.socket = socket
        // The field is set before connecting so disconnect() can close it; if a stop came first,
        // the socket is closed here and connect throws instead of blocking.
        if (!processing.get()) socket.close()
        if (sendBufferSize > 0) socket.sendBufferSize = sendBufferSize
        if (receiveBufferSize > 0) socket.receiveBufferSize = receiveBufferSize
        // soTimeout bounds the connect; 0 lets it wait without limit.
        socket.connect(InetSocketAddress(address, port), soTimeout.toInt())
        return socket
    }

    private fun exchange(socket: Socket) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        var buffer = ByteArray(socket.receiveBufferSize)
        var waitReceive = false
        while (processing.get() && !socket.isClosed) {
            try {
                executeAllTasks()
                callInsertedTask()
                while (!waitReceive) {
                    write(output, pollData() ?: break)
                    // With rotation on, each write is followed by a read: the loop stops sending
                    // until data arrives.
                    waitReceive = isSendReceiveRotation
                }
                if (isOnlySend) {
                    Tools.sleep(soTimeout)
                    continue
                }
                // At least 1 ms, since 0 would block the read with no limit and processing would
                // not be checked again.
                socket.soTimeout = soTimeout.toInt().coerceAtLeast(1)
                val length = try {
                    input.read(buffer)
                } catch (e: SocketTimeoutException) {
                    continue
                }
                waitReceive = false
                onReceived(buffer, length)
                // The whole buffer was handed on: the next read gets a new one
                if (length == buffer.size) buffer = ByteArray(buffer.size)
            } catch (e: DisconnectionException) {
                break
            } catch (e: IOException) {
                if (processing.get()) onError(this, e)
                break
            } catch (e: Exception) {
                // Other errors keep the loop running unless onError returns true.
                if (onError(this, e)) break
            }
        }
        if (!processing.get()) Tools.tryCatch { while (true) write(output, pollData() ?: break) }
    }

    private fun write(output: OutputStream, data: Data) {
        onSending(data)
        data.onSending()
        try {
            output.write(data.data, data.offset, data.length)
            if (isFlushAfterSend) output.flush()
        } catch (e: IOException) {
            data.onError()
            throw e
        }
        // Counted only after a successful write; a failed write calls data.onError and rethrows to
        // exchange's handlers.
        sendCounter += data.length
        onSuccess(data)
        data.onSuccess()
    }
}
