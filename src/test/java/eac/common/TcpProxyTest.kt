/*
 * Tests the TCP proxy between a raw socket client and a JDK HttpServer backend that records each
 * request's Host header and body. Routes are written METHOD:/path=>host:port; the proxy passes
 * back the backend's answer for a matching request and closes the connection on any other, which
 * request turns into "".
 */
package eac.common

import com.sun.net.httpserver.HttpServer
import eac.proxy.TcpProxyManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections

class TcpProxyTest {
    /**
     * Synchronized lists because the backend's handler adds to them on server threads.
     */
    private val hosts = Collections.synchronizedList(mutableListOf<String>())
    private val bodies = Collections.synchronizedList(mutableListOf<ByteArray>())
    private val backend = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            hosts.add(exchange.requestHeaders.getFirst("Host"))
            bodies.add(exchange.requestBody.readAllBytes())
            val body = BODY.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val route = "GET:/hello=>127.0.0.1:${backend.address.port}"
    /**
     * A free port found by binding and closing, for the proxy to take.
     */
    private val port = ServerSocket(0).use { it.localPort }

    @AfterEach
    fun end() {
        TcpProxyManager.shutdown()
        backend.stop(0)
    }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    // Sends a raw request to the proxy; the answer, or "" when the proxy closes the connection
    private fun request(path: String, header: String = "", body: ByteArray = ByteArray(0)): String = try {
        Socket("127.0.0.1", port).use { socket ->
            socket.soTimeout = 5000
            // One request line, a Host naming the proxy, any extra header lines, the blank line,
            // then the body bytes as they are.
            socket.getOutputStream().write("GET $path HTTP/1.1\r\nHost: 127.0.0.1:$port\r\n$header\r\n".toByteArray() + body)
            val answer = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            // Reads until the text ends with BODY or the stream ends.
            while (!answer.toString().endsWith(BODY)) {
                val length = socket.getInputStream().read(buffer)
                if (length < 0) break
                answer.write(buffer, 0, length)
            }
            answer.toString()
        }
    } catch (e: IOException) { "" }

    @Test
    fun routesRequestByMethodAndPath() {
        val logs = Collections.synchronizedList(mutableListOf<String>())
        val proxy = TcpProxyManager.create(port)
        proxy.setLogger { logs.add(it) }
        proxy.setDebugMode(true)
        proxy.addRoute(route)
        // With a logger and debug mode, adding a route logs it with the target written as an http
        // URL.
        assertEquals("TcpProxy[$port]: Add route: GET:/hello=>http://127.0.0.1:${backend.address.port}", logs[0])
        // Retried until the proxy's server is up.
        until { request("/hello").startsWith("HTTP/1.1 200") }
        // The backend sees its own address as Host, not the proxy's.
        assertEquals("127.0.0.1:${backend.address.port}", hosts[0])
        // A backend closing after its answer: the answer still comes back
        assertTrue(request("/hello", "Connection: close\r\n").endsWith(BODY))
        // Body bytes that are no text go on unchanged
        val body = byteArrayOf(-61, 40, -1)
        assertTrue(request("/hello", "Content-Length: 3\r\n", body).endsWith(BODY))
        assertArrayEquals(body, bodies.last())
        assertEquals("", request("/other"))
        // remoteRoute takes the route's query part and removes that route, so /hello now fails
        // like /other.
        proxy.remoteRoute("GET:/hello")
        assertEquals("", request("/hello"))
        // Only the three routed requests reached the backend.
        assertEquals(3, hosts.size)
    }

    @Test
    fun waitsForTakenPortWithoutDebugLogs() {
        val logs = Collections.synchronizedList(mutableListOf<String>())
        // A ServerSocket holds the port while the proxy starts and is closed when use ends, so the
        // proxy must wait and then bind.
        val proxy = ServerSocket(port).use { _ ->
            TcpProxy(port) { logs.add(it) }.apply {
                addRoute(route)
                start()
                // Hold the port until the proxy's server has met it taken
                Tools.sleep(500)
            }
        }
        try {
            until { request("/hello").endsWith(BODY) }
            // Without debug mode nothing is logged, neither the added route nor the taken port.
            assertTrue(logs.isEmpty())
        } finally {
            proxy.shutdown()
        }
    }

    @Test
    fun parsesRoutes() {
        // With no method the query matches any method and gets a leading slash.
        val any = TcpProxy.Query.create("hello")!!
        assertEquals(TcpProxy.Query.Type.ALL, any.type)
        assertEquals("/hello", any.path)
        assertTrue(any.check("POST /hello HTTP/1.1"))
        assertEquals(false, TcpProxy.Query.create("GET:/hello")!!.check("POST /hello HTTP/1.1"))
        assertEquals(80, TcpProxy.Target.create("backend")!!.port)
        // A route without =>target is refused with null, as is an unknown method below.
        assertNull(TcpProxy.Route.create("GET:/hello"))
        assertNull(TcpProxy.Query.create("FETCH:/hello"))
    }

    companion object {
        const val BODY = "hello from backend"
    }
}
