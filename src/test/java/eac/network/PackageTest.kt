/*
 * Tests the length-prefixed framing of PackageSender and PackageReceiver over a Tcp client and a
 * plain socket peer on loopback. prefixed builds a package the way the sender writes one: a 4-byte
 * big-endian length, then the bytes. Tests write packages whole, merged or split. Between writes
 * they wait on the client's receiveCounter, so each write arrives as its own chunk. The receiver
 * must then rebuild packages either through a listener or through blocking receive calls shaped by
 * a Configure.
 */
package eac.network

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.DataInputStream
import java.io.OutputStream
import java.net.BindException
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.Collections

class PackageTest {
    private val closers = mutableListOf<() -> Unit>()

    @AfterEach
    fun end() = closers.reversed().forEach { it() }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /**
     * text.length counts chars, which equals the byte count for the ASCII texts used here;
     * prefixed("abc") is 7 bytes, 0 0 0 3 a b c.
     */
    private fun prefixed(text: String) = ByteBuffer.allocate(4 + text.length).putInt(text.length).put(text.toByteArray()).array()

    // A plain peer socket on one side and a client Tcp on the other, started by the PackageReceiver
    private fun peerWithReceiver(): Triple<OutputStream, Tcp, PackageReceiver> {
        val listener = ServerSocket(0).also { closers.add { it.close() } }
        val client = Tcp("127.0.0.1", listener.localPort).also { closers.add { it.shutdown() } }
        val receiver = PackageReceiver(client)
        // accept returns only after the receiver has started the client and it has connected.
        val peer = listener.accept().also { closers.add { it.close() } }
        return Triple(peer.getOutputStream(), client, receiver)
    }

    @Test
    fun senderPrefixesEachPackageWithItsLength() {
        ServerSocket(0).use { listener ->
            val client = Tcp("127.0.0.1", listener.localPort).also { closers.add { it.shutdown() } }
            // The sender starts the client, so accept below gets its connection.
            val sender = PackageSender(client)
            listener.accept().use { peer ->
                sender.send(byteArrayOf(1, 2, 3))
                sender.send("hi")
                val input = DataInputStream(peer.getInputStream())
                // DataInputStream.readInt reads big-endian, matching the sender's prefix.
                assertEquals(3, input.readInt())
                assertArrayEquals(byteArrayOf(1, 2, 3), input.readNBytes(3))
                assertEquals(2, input.readInt())
                assertEquals("hi", String(input.readNBytes(2)))
            }
            sender.unregister()
            // Once unregistered, the sender has no connection and send yields null.
            assertNull(sender.send("lost"))
        }
    }

    @Test
    fun listenerGetsWholePackagesFromMergedAndSplitChunks() {
        val port = ServerSocket(0).use { it.localPort }
        val packages = Collections.synchronizedList(mutableListOf<String>())
        val raw = Collections.synchronizedList(mutableListOf<String>())
        var connection: Connection? = null
        var receiver: PackageReceiver? = null
        val server = Server(port, Server.Protocol.TCP).setOnConnected { c ->
            c.setOnReceived<Connection> { _, data -> raw.add(String(data)) }
            receiver = PackageReceiver(c) { _, data -> packages.add(String(data)) }
            connection = c
        }
        closers.add { server.shutdown() }
        server.start()
        until { try { ServerSocket(port).close(); false } catch (e: BindException) { true } }
        Socket("127.0.0.1", port).use { socket ->
            val output = socket.getOutputStream()
            output.write(prefixed("abc") + prefixed("de"))
            val split = prefixed("fghi")
            // 13 bytes of two whole packages, then only 6 of the 8 bytes of fghi: the prefix and
            // fg.
            output.write(split, 0, 6)
            // 13 + 6 = 19 bytes show the first part arrived before the last 2 bytes are written,
            // so the package spans two chunks.
            until { connection?.receiveCounter == 19L }
            output.write(split, 6, 2)
            until { packages.size == 3 }
            assertEquals(listOf("abc", "de", "fghi"), packages)
            // A receiver built with a listener refuses blocking receive calls.
            assertThrows(IllegalStateException::class.java) { receiver!!.receive() }
            // unregister returns the connection and puts back its former handler, which then gets
            // the raw bytes.
            assertEquals(connection, receiver!!.unregister())
            output.write("raw".toByteArray())
            until { raw == listOf("raw") }
        }
    }

    @Test
    fun receiveReadsLengthPrefixes() {
        val (output, client, receiver) = peerWithReceiver()
        output.write(prefixed("first") + prefixed("second"))
        // Translate FALSE reads the prefix big-endian, as prefixed writes it; TRUE below reads 3,
        // 0, 0, 0 as 3, that is little-endian.
        val bigEndian = Configure().apply { translate = Configure.Translate.FALSE }
        assertEquals("first", String(receiver.receive(bigEndian)!!))
        assertEquals("second", String(receiver.receive(Configure().apply { translate = Configure.Translate.FALSE })!!))
        output.write(byteArrayOf(3, 0, 0, 0) + "abc".toByteArray())
        assertEquals("abc", String(receiver.receive(Configure().apply { translate = Configure.Translate.TRUE })!!))
        // Outside memory the fragments of a package split over chunks follow its prefix
        output.write(prefixed("abcde"), 0, 7)
        // 19 + 7 + 7 = 33 bytes so far, so de arrives in a chunk of its own.
        until { client.receiveCounter == 33L }
        output.write("de".toByteArray())
        val fragments = mutableListOf<String>()
        // With resultInMemory false, receive returns null and the data reaches only onFragment.
        assertNull(receiver.receive(Configure().apply {
            translate = Configure.Translate.FALSE
            resultInMemory = false
            // The position counts package bytes read including this fragment: 3 after abc, 5 after
            // de.
            onFragment = { position, data -> fragments.add("$position:${String(data)}") }
        }))
        assertEquals(listOf("3:abc", "5:de"), fragments)
    }

    @Test
    fun receiveReadsFixedLengthAndNextChunks() {
        val (output, client, receiver) = peerWithReceiver()
        output.write("abc".toByteArray())
        // Waiting between writes makes abc and de separate chunks.
        until { client.receiveCounter == 3L }
        output.write("de".toByteArray())
        until { client.receiveCounter == 5L }
        val fragments = mutableListOf<String>()
        var complete: String? = null
        val fixed = Configure().apply {
            length = 5
            onFragment = { position, data -> fragments.add("$position:${String(data)}") }
            onComplete = { complete = String(it) }
        }
        // A fixed length of 5 joins both chunks; onFragment sees each part and onComplete the
        // whole.
        assertEquals("abcde", String(receiver.receive(fixed)!!))
        assertEquals(listOf("3:abc", "5:de"), fragments)
        assertEquals("abcde", complete)
        output.write("one".toByteArray())
        until { client.receiveCounter == 8L }
        output.write("two".toByteArray())
        // Without a Configure each receive returns the next chunk as it came.
        assertEquals("one", String(receiver.receive()!!))
        assertEquals("two", String(receiver.receive()!!))
        // The rest of a chunk comes before the chunk after it
        output.write("HELLOWORLD".toByteArray())
        // Taking 5 of the 10 bytes keeps WORLD for the next call.
        assertEquals("HELLO", String(receiver.receive(Configure().apply { length = 5 })!!))
        output.write("!!!!!".toByteArray())
        // 8 + 3 + 10 + 5 = 26 bytes, so !!!!! is a separate chunk behind the kept WORLD.
        until { client.receiveCounter == 26L }
        assertEquals("WORLD!!!!!", String(receiver.receive(Configure().apply { length = 10 })!!))
    }

    @Test
    fun receiveEndsOnTimeoutAndWithoutConnection() {
        val (output, _, receiver) = peerWithReceiver()
        var timedOut = false
        // Nothing is sent, so receive gives up after the timeout, calls onTimeout and returns
        // null.
        assertNull(receiver.receive(Configure().apply { timeout = 100; onTimeout = { timedOut = true } }))
        assertTrue(timedOut)
        // A package the connection ends before it is whole is an error
        output.write("abc".toByteArray())
        // Closing the peer's stream ends the connection after 3 of the 5 bytes.
        output.close()
        val events = mutableListOf<String>()
        assertNull(receiver.receive(Configure().apply {
            length = 5
            onError = { events.add("error") }
            onComplete = { events.add("complete") }
        }))
        // Only onError runs; onComplete never sees the partial package.
        assertEquals(listOf("error"), events)
        var error: Throwable? = null
        // Without a connection, receive reports through onError and returns null instead of
        // throwing.
        assertNull(PackageReceiver().receive(Configure().apply { onError = { error = it } }))
        assertEquals("Connection is unregistered", error?.message)
    }
}
