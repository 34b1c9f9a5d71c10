/*
 * Sends each queued data as one datagram to the resolved address and port, and receives datagrams
 * on the same socket, in one loop on the connection's thread. Setup resolves the host once and
 * opens a broadcast-enabled socket. Each pass then drains the queue and waits up to soTimeout for
 * a reply until processing ends.
 */
package eac.network

import eac.common.Tools
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * UDP connection: each data goes out as one datagram to address:port, datagrams coming back go to onReceived
 */
class Udp : Connection {
    @Volatile private var socket: DatagramSocket? = null

    constructor(host: String, port: Int) : super(host, port)

    constructor(address: InetAddress, port: Int) : super(address, port)

    override val type: Int
        get() = TYPE_UDP

    override fun close() {
        processing.set(false)
    }

    /**
     * Unlike close(), this also closes the socket, so a blocked receive throws and the loop ends.
     */
    override fun shutdown() {
        processing.set(false)
        clear()
        disconnect()
    }

    override fun disconnect() {
        socket?.close()
    }

    override fun run() {
        status = STATUS_CONNECTING
        onConnecting(this)
        val target: InetAddress
        val socket = try {
            target = address ?: InetAddress.getByName(host).also { address = it }
            DatagramSocket().also {
                socket = it
                // A stop that came before the field was set closes the socket here.
                if (!processing.get()) it.close()
                it.broadcast = true
                if (sendBufferSize > 0) it.sendBufferSize = sendBufferSize
                if (receiveBufferSize > 0) it.receiveBufferSize = receiveBufferSize
            }
        } catch (e: Exception) {
            // A failed setup goes straight to STOPPED without connected or disconnected callbacks.
            if (processing.get()) onError(this, e)
            disconnect()
            status = STATUS_STOPPED
            return
        }
        status = STATUS_CONNECTED
        onConnected(this)
        // One buffer serves every receive, so data handed to onReceived is overwritten by the next
        // datagram.
        val buffer = ByteArray(MAX_DATAGRAM)
        val packet = DatagramPacket(buffer, buffer.size)
        while (processing.get()) {
            try {
                executeAllTasks()
                callInsertedTask()
                while (true) write(socket, target, pollData() ?: break)
                if (isOnlySend) {
                    Tools.sleep(soTimeout)
                    continue
                }
                socket.soTimeout = soTimeout.toInt().coerceAtLeast(1)
                // receive shrinks the length to the last datagram's size; without this reset, a
                // 100-byte reply would cap every later one at 100 bytes.
                packet.length = buffer.size
                try {
                    socket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    continue
                }
                if (packet.length > 0) onReceived(buffer, packet.length)
            } catch (e: Exception) {
                // After a stop, any error ends the loop silently; otherwise onError decides.
                if (!processing.get() || onError(this, e)) break
            }
        }
        disconnect()
        status = STATUS_DISCONNECTED
        onDisconnected(this)
        status = STATUS_STOPPED
    }

    private fun write(socket: DatagramSocket, target: InetAddress, data: Data) {
        onSending(data)
        data.onSending()
        try {
            socket.send(DatagramPacket(data.data, data.offset, data.length, target, port))
        } catch (e: Exception) {
            data.onError()
            throw e
        }
        sendCounter += data.length
        onSuccess(data)
        data.onSuccess()
    }

    companion object {
        /**
         * The UDP length field is 16 bits, so no datagram exceeds this buffer.
         */
        private const val MAX_DATAGRAM = 65535
    }
}
