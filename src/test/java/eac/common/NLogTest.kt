/*
 * Tests the NLog logging client against real local sockets: a TCP Peer thread that keeps every
 * byte it receives, a bound DatagramSocket for UDP, and a thread that answers a broadcast request
 * with the Peer's address. Each test connects or starts NLog, logs, then polls with until for the
 * bytes to arrive. After each test NLog is shut down, both flags go back to false and the Peer's
 * listener is closed, which ends its thread.
 */
package eac.common

import eac.network.Server
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class NLogTest {
    // A plain TCP log peer keeping all it receives
    private class Peer(port: Int = 0) : Thread() {
        val listener = ServerSocket(port)
        private val received = ByteArrayOutputStream()

        init { start() }

        override fun run() {
            try {
                // Accepts connections one after another and reads each to end of stream, so a
                // reconnecting NLog keeps writing into the same buffer; the loop ends only when
                // accept throws after listener.close().
                while (true) listener.accept().use { socket ->
                    val buffer = ByteArray(4096)
                    while (true) {
                        val length = socket.getInputStream().read(buffer)
                        if (length < 0) break
                        synchronized(received) { received.write(buffer, 0, length) }
                    }
                }
            } catch (e: Exception) { }
        }

        fun bytes() = synchronized(received) { received.toByteArray() }
        fun text() = String(bytes())
    }

    private val peer = Peer()

    @AfterEach
    fun end() {
        NLog.shutdown()
        NLog.isSendSizePrefix = false
        NLog.isSeparateStackTrace = false
        peer.listener.close()
    }

    /**
     * Polls every 10 ms and fails once the deadline passes; the default of 5 gives 5000 ms.
     */
    private fun until(seconds: Int = 5, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /**
     * Builds a regex for one JSON record with keys type, msg, tag, id, then owner given as ready
     * text such as ",\"owner\":\"o\"", then a date shaped yyyy-MM-dd HH:mm:ss.SSS; only the fixed
     * part is escaped.
     */
    private fun json(type: String, msg: String, tag: String = "NLog", owner: String = "", id: String = "me") =
        Regex.escape("{\"type\":\"$type\",\"msg\":\"$msg\",\"tag\":\"$tag\",\"id\":\"$id\"$owner,\"date\":\"") +
            "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\"\\}"

    @Test
    fun tcpMessagesArriveAsJsonLines() {
        NLog.connect("127.0.0.1", peer.listener.localPort, "me")
        NLog.v("q\"b\\s\r\nt\tz\u0001")
        NLog.d("d", "T")
        NLog.i("i", owner = "o")
        NLog.w("w")
        NLog.e("e")
        // log fills each {} in order and returns the text, which goes out raw, not as JSON, as the
        // end of expected shows.
        assertEquals("a 1 b x", NLog.log("a {} b {}", 1, "x"))
        until { peer.text().endsWith("a 1 b x") }
        // Records follow one another with no separator, since the regex joins them directly and
        // must match the whole text.
        val expected = json("V", "q\\\"b\\\\s\\u000d\\nt\\tz\\u0001") + json("D", "d", "T") +
            json("I", "i", owner = ",\"owner\":\"o\"") + json("W", "w") + json("E", "e") + "a 1 b x"
        assertTrue(Regex(expected).matches(peer.text()), peer.text())
    }

    @Test
    fun messageLoggedWhileConnectingIsSentOnceConnected() {
        val port = ServerSocket(0).use { it.localPort }
        // Connecting to a port nobody listens on does not throw; the message logged next must wait
        // and reach the Peer started afterwards.
        NLog.connect("127.0.0.1", port)
        NLog.i("started")
        val late = Peer(port)
        try {
            until { late.text().contains("started") }
        } finally {
            late.listener.close()
        }
    }

    @Test
    fun sizePrefixAndSeparateStackTrace() {
        NLog.isSendSizePrefix = true
        NLog.isSeparateStackTrace = true
        NLog.connect("127.0.0.1", peer.listener.localPort)
        NLog.e(IllegalStateException("bad"))
        // The first four bytes, read big-endian by ByteBuffer, must equal the count of bytes after
        // them; if they read 200, the test waits for 204 bytes.
        until { peer.bytes().size > 4 && peer.bytes().size == 4 + ByteBuffer.wrap(peer.bytes()).int }
        // With a separate stack trace the error goes out as the exception's text and frames, not
        // inside a JSON record.
        assertTrue(String(peer.bytes(), 4, peer.bytes().size - 4).startsWith("java.lang.IllegalStateException: bad\n\tat "))
    }

    @Test
    fun udpSendsOneDatagramPerMessage() {
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { socket ->
            socket.soTimeout = 5000
            NLog.connect(Server.Protocol.UDP, "127.0.0.1", socket.localPort)
            NLog.log("one")
            NLog.log("two")
            val packet = DatagramPacket(ByteArray(100), 100)
            for (text in listOf("one", "two")) {
                // receive shrinks length to the datagram it got, so it is set back to the full
                // buffer each time.
                packet.length = 100
                socket.receive(packet)
                assertEquals(text, String(packet.data, 0, packet.length))
            }
        }
    }

    // Answers the broadcast request with the TCP peer's address
    private fun answering(broadcast: DatagramSocket) = Thread {
        val packet = DatagramPacket(ByteArray(100), 100)
        broadcast.receive(packet)
        // A failing assert here only ends this thread without an answer, so the test then fails by
        // its own timeout.
        assertEquals("who", String(packet.data, 0, packet.length))
        // Names the Peer's loopback address and port, tcp and dev-1; broadcastAnswerConnects later
        // finds dev-1 as the records' id.
        val answer = "127.0.0.1:${peer.listener.localPort}:tcp:dev-1".toByteArray()
        broadcast.send(DatagramPacket(answer, answer.size, packet.socketAddress))
    }.also { it.start() }

    @Test
    fun broadcastAnswerConnects() {
        DatagramSocket(0).use { broadcast ->
            broadcast.soTimeout = 5000
            val answerer = answering(broadcast)
            val result = CountDownLatch(1)
            // start returns true at once and reports the broadcast outcome later through call;
            // only a true result releases the latch.
            assertTrue(NLog.start(broadcast.localPort, "who", call = { ok -> if (ok) result.countDown() }))
            assertTrue(result.await(5, TimeUnit.SECONDS))
            answerer.join(5000)
            NLog.i("found")
            until { peer.text().contains(",\"id\":\"dev-1\",") }
        }
    }

    @Test
    fun noBroadcastAnswerCallsBackFalse() {
        DatagramSocket(0).use { broadcast ->
            var result: Boolean? = null
            assertTrue(NLog.start(broadcast.localPort, "who", call = { ok -> result = ok }))
            until(8) { result == false }
            assertFalse(NLog.isActive())
        }
    }

    @Test
    fun configFallsBackToBroadcastWhenConnectFails() {
        val closed = ServerSocket(0).use { it.localPort }
        DatagramSocket(0).use { broadcast ->
            broadcast.soTimeout = 5000
            val answerer = answering(broadcast)
            val result = CountDownLatch(1)
            // The URL names the closed port; after that connect fails, NLog sends the request to
            // the broadcast port and connects to the address in the answer.
            NLog.start(NLog.ConnectConfig("tcp://127.0.0.1:$closed").setBroadcastPort(broadcast.localPort)
                .setRequest("who").setCallback { ok -> if (ok) result.countDown() })
            assertTrue(result.await(5, TimeUnit.SECONDS))
            answerer.join(5000)
            NLog.i("found")
            until { peer.text().contains("found") }
            // Connecting again while NLog is connected throws IllegalStateException.
            assertThrows(IllegalStateException::class.java) { NLog.connect("127.0.0.1", closed) }
        }
        // Only the parsed fields are read: the udp scheme gives UDP, host log.host and port 7.
        val udp = NLog.ConnectConfig("udp://log.host:7")
        assertEquals(listOf("log.host", "7", "UDP"), listOf(udp.host, "${udp.port}", "${udp.protocol}"))
        assertEquals(Server.Protocol.TCP, NLog.ConnectConfig("tcp://h:1").protocol)
        assertThrows(IllegalArgumentException::class.java) { NLog.connect(NLog.ConnectConfig("")) }
    }

    @Test
    fun shutdownStopsLogging() {
        NLog.connect("127.0.0.1", peer.listener.localPort)
        NLog.i("before")
        until { peer.text().contains("before") }
        NLog.shutdown()
        assertFalse(NLog.isActive())
        // Logged while shut down; the check below shows it is dropped, not kept for the next
        // connection.
        NLog.i("after")
        NLog.connect("127.0.0.1", peer.listener.localPort)
        NLog.i("again")
        until { peer.text().contains("again") }
        assertFalse(peer.text().contains("after"))
        // A timeout lets the queue go out first
        NLog.i("last")
        NLog.shutdown(500)
        until { peer.text().contains("last") }
    }
}
