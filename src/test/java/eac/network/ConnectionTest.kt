/*
 * Exercises the eac.network connection classes against real loopback sockets, with a Server, a
 * plain ServerSocket or a DatagramSocket playing the peer of a Tcp, TcpReconnect, Udp or
 * Builder-made client. Handlers run on connection threads and record events into synchronized
 * lists or count down latches. The test thread waits on those with until or awaitOk, both bounded
 * at 5 seconds. Connections, servers and executors are registered in closers, and end runs those
 * closers in reverse order after each test, so clients shut down before the servers and executors
 * they rely on.
 */
package eac.network

import eac.common.ITask
import eac.execute.Executor
import eac.execute.Worker
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ConnectionTest {
    private val closers = mutableListOf<() -> Unit>()

    @AfterEach
    fun end() = closers.reversed().forEach { it() }

    /**
     * Registers the connection's shutdown for after the test and returns the same receiver, so it
     * can end a setter chain.
     */
    private fun <T : Connection> T.closing(): T = also { closers.add { it.shutdown() } }

    /**
     * Polls every 10 ms and fails the test once 5 seconds pass without the condition holding.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    private fun CountDownLatch.awaitOk() = assertTrue(await(5, TimeUnit.SECONDS))

    // Starts a Server on a free port and waits until it listens
    private fun server(onConnected: (Connection) -> Unit): Pair<Server, Int> {
        // Binding port 0 and closing at once yields a port the OS reported free, which the Server
        // then binds.
        val port = ServerSocket(0).use { it.localPort }
        val server = Server(port, Server.Protocol.TCP).setOnConnected(onConnected)
        closers.add { server.shutdown() }
        server.start()
        // The server counts as listening once binding the same port fails with BindException.
        until { try { ServerSocket(port).close(); false } catch (e: BindException) { true } }
        return server to port
    }

    /**
     * Sends each chunk a server-side connection receives straight back on that connection.
     */
    private val echo: (Connection) -> Unit = { c -> c.setOnReceived<Connection> { conn, data -> conn.send(data) } }

    @Test
    fun tcpClientExchangesDataWithServer() {
        val (_, port) = server(echo)
        val events = Collections.synchronizedList(mutableListOf<String>())
        val received = ByteArrayOutputStream()
        val stopped = CountDownLatch(1)
        val client = Tcp("127.0.0.1", port)
            .setOnChangeStatus<Tcp> { events.add("status $it"); if (it == Connection.STATUS_STOPPED) stopped.countDown() }
            .setOnConnecting<Tcp> { events.add("connecting") }
            .setOnConnected<Tcp> { events.add("connected") }
            .setOnDisconnected<Tcp> { events.add("disconnected") }
            .setOnReceived<Tcp> { _, data -> synchronized(received) { received.write(data) } }
            .closing()
        // Sending before start yields null, and these bytes are not among the 8 counted below.
        assertNull(client.send(1))
        client.start()
        val calls = Collections.synchronizedList(mutableListOf<String>())
        val call = object : Connection.Call() {
            override fun onSending(data: Connection.Data) { calls.add("sending ${data.length}") }
            override fun onSuccess(data: Connection.Data) { calls.add("success ${data.length}") }
        }
        // Offset 1 and length 2 send only the bytes 1 and 2, and only this send carries a Call, so
        // calls records just its two steps with length 2.
        client.send(byteArrayOf(9, 1, 2, 9), 1, 2, call)
        // The int goes out as four bytes 0, 0, 0, 7 and the string as two bytes, so 2 + 4 + 2 = 8
        // bytes in all.
        client.send(7)
        client.send("hi")
        // received is written by the receive handler on another thread, so reads lock the same
        // object.
        until { synchronized(received) { received.size() } == 8 }
        assertArrayEquals(byteArrayOf(1, 2, 0, 0, 0, 7, 'h'.code.toByte(), 'i'.code.toByte()), received.toByteArray())
        assertEquals(listOf("sending 2", "success 2"), calls)
        // Both counters count bytes, not calls: 8 sent and 8 echoed back.
        assertEquals(8, client.sendCounter)
        assertEquals(8, client.receiveCounter)
        client.close()
        stopped.awaitOk()
        // Each status change is reported before the handler of the same step, and the latch opens
        // only after "status 4" was added, so the list is complete here.
        assertEquals(listOf("status 1", "connecting", "status 2", "connected", "status 3", "disconnected",
            "status 4"), events)
    }

    @Test
    fun serverConnectionEndsAtEndOfStreamAndOnServerShutdown() {
        val connections = Collections.synchronizedList(mutableListOf<Connection>())
        val disconnected = CountDownLatch(1)
        val (server, port) = server { c ->
            connections.add(c)
            c.setOnDisconnected<Connection> { disconnected.countDown() }
        }
        // Connecting and closing at once makes the server-side connection hit end of stream and
        // report disconnected.
        Socket("127.0.0.1", port).close()
        disconnected.awaitOk()
        Socket("127.0.0.1", port).use { socket ->
            until { connections.size == 2 && connections[1].status == Connection.STATUS_CONNECTED }
            server.shutdown()
            // Server shutdown also ends the accepted connection, so the peer reads end of stream
            // instead of blocking.
            assertEquals(-1, socket.getInputStream().read())
            until { connections[1].status == Connection.STATUS_STOPPED && !server.isAlive }
        }
    }

    @Test
    fun onErrorReturningTrueEndsSession() {
        val (_, port) = server(echo)
        val stopped = CountDownLatch(1)
        val errors = mutableListOf<Throwable>()
        Tcp("127.0.0.1", port)
            .setOnReceived<Tcp>(object : IReceived<Tcp> {
                override fun invoke(connection: Tcp, data: ByteArray) = throw IllegalStateException("bad")
            })
            .setOnError<Tcp>(object : IError<Tcp> {
                // MutableList.add returns true, so this handler always returns true, and a true
                // result ends the session, which is why STATUS_STOPPED follows the first error.
                override fun invoke(value: Tcp, error: Throwable) = errors.add(error)
            })
            .setOnChangeStatus<Tcp> { if (it == Connection.STATUS_STOPPED) stopped.countDown() }
            .closing().begin<Tcp>().send("x")
        stopped.awaitOk()
        assertEquals("bad", errors.single().message)
    }

    @Test
    fun tcpReconnectReconnectsUntilHandlerStopsIt() {
        val attempts = Collections.synchronizedList(mutableListOf<Int>())
        val stopped = CountDownLatch(1)
        ServerSocket(0).use { listener ->
            listener.soTimeout = 5000
            TcpReconnect("127.0.0.1", listener.localPort)
                .setOnTryReconnect<TcpReconnect>(object : ITryReconnect<TcpReconnect> {
                    // Since add returns true, the result is counter >= 2: at counter 1
                    // reconnecting goes on, from counter 2 it stops.
                    override fun invoke(connection: TcpReconnect, counter: Int) = attempts.add(counter) && counter >= 2
                })
                .setOnChangeStatus<TcpReconnect> { if (it == Connection.STATUS_STOPPED) stopped.countDown() }
                .closing().start()
            // Each accepted connection is closed at once to force a reconnect, and the listener
            // closes after the second.
            listener.accept().close()
            listener.accept().close()
        }
        stopped.awaitOk()
        // The counter starts again at 1 after each dropped working connection, and the failed
        // attempt against the closed listener brings it to 2, which stops the client.
        assertEquals(listOf(1, 1, 2), attempts)
    }

    @Test
    fun udpSendsDatagramsAndReceivesReplies() {
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { peer ->
            peer.soTimeout = 5000
            val replies = Collections.synchronizedList(mutableListOf<String>())
            val udp = Udp("127.0.0.1", peer.localPort).setOnReceived<Udp> { _, data -> replies.add(String(data)) }
                .closing().begin<Udp>()
            udp.send("ping")
            val packet = DatagramPacket(ByteArray(100), 100)
            peer.receive(packet)
            assertEquals("ping", String(packet.data, 0, packet.length))
            peer.send(DatagramPacket("pong".toByteArray(), 4, packet.socketAddress))
            until { replies == listOf("pong") }
            // A prepare handler gets the part to send and what it returns is sent whole
            udp.setOnPrepare { "> ".toByteArray() + it }
            udp.send("[ping]".toByteArray(), 1, 4)
            // receive shrank the packet length to the 4 bytes of ping, so it is reset to 100 or
            // the longer datagram would be cut.
            peer.receive(packet.apply { length = 100 })
            assertEquals("> ping", String(packet.data, 0, packet.length))
        }
    }

    @Test
    fun handlersRunOnCallbackExecutor() {
        val executor = Executor(2)
        closers.add { executor.shutdown() }
        val (_, port) = server(echo)
        val threads = Collections.synchronizedList(mutableListOf<Thread>())
        // One count each for connected, received and disconnected.
        val done = CountDownLatch(3)
        val client = Connection.Builder(port).setType(Server.Protocol.TCP).setHost("127.0.0.1")
            .setCallbackExecutor(executor).build().closing()
        client.setOnConnected<Connection> { threads.add(Thread.currentThread()); done.countDown() }
        client.setOnReceived<Connection>(object : IReceived<Connection> {
            override fun invoke(connection: Connection, data: ByteArray) {
                threads.add(Thread.currentThread()); done.countDown()
            }
        })
        client.setOnDisconnected<Connection>(object : IEvent<Connection> {
            override fun invoke(value: Connection) { threads.add(Thread.currentThread()); done.countDown() }
        })
        client.start()
        client.send("x")
        // Waits for the echoed byte before close, so the receive handler has run on the executor.
        until { client.receiveCounter == 1L }
        client.close()
        done.awaitOk()
        // Worker is the thread type of Executor, so all three handlers ran on its threads.
        assertTrue(threads.all { it is Worker })
    }

    @Test
    fun tasksRunOnConnectionThread() {
        val (_, port) = server(echo)
        val executor = Executor(1)
        closers.add { executor.shutdown() }
        val client = Tcp("127.0.0.1", port).closing()
        assertTrue(client.start(executor))
        assertTrue(client.isRunning())
        val threads = Collections.synchronizedList(mutableListOf<Thread>())
        val ran = CountDownLatch(1)
        client.execute<Tcp>(object : ITask {
            override fun invoke(connection: Connection) { threads.add(Thread.currentThread()); ran.countDown() }
        })
        ran.awaitOk()
        @Suppress("DEPRECATION")
        client.execute { threads.add(Thread.currentThread()) }
        assertEquals(2, threads.size)
        assertTrue(threads.all { it is Worker })
        client.shutdown()
        until { !client.isRunning() }
        @Suppress("DEPRECATION")
        assertThrows(IllegalStateException::class.java) { client.execute { } }
    }

    @Test
    fun builderChoosesConnectionByEndpoint() {
        val address = InetAddress.getByName("127.0.0.1")
        assertEquals(Connection.TYPE_TCP, Connection.Builder(1).setType(Server.Protocol.TCP).setAddress(address).build().type)
        // A host without a type gives UDP, so UDP is the builder's default.
        assertEquals(Connection.TYPE_UDP, Connection.Builder(1).setHost("localhost").build().type)
        // No endpoint: UDP goes to the broadcast address of the test interface, TCP fails
        assertEquals("10.203.0.255", Connection.Builder(1).build().host)
        assertThrows(IllegalStateException::class.java) { Connection.Builder(1).setType(Server.Protocol.TCP).build() }
    }
}
