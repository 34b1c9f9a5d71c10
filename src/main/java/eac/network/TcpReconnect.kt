package eac.network

import eac.common.Tools
import java.net.InetAddress

/**
 * Outgoing TCP connection that connects again after a failed connect or a lost connection
 */
class TcpReconnect : Tcp {

    constructor(host: String, port: Int) : super(host, port)

    constructor(address: InetAddress, port: Int) : super(address, port)

    override val type: Int
        get() = TYPE_TCP_RECONNECT

    override fun run() {
        var counter = 0
        while (processing.get()) {
            if (session()) counter = 0
            if (!processing.get()) break
            counter++
            if (onTryReconnect(this, counter)) break
            // Pause before the next attempt
            for (i in 1..RECONNECT_PAUSE / 100) if (processing.get()) Tools.sleep(100)
        }
        status = STATUS_STOPPED
    }

    companion object {
        private const val RECONNECT_PAUSE = 1000L
    }
}
