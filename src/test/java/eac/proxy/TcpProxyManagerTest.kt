/*
 * Tests the process-wide TcpProxyManager registry: create keeps one proxy per port, stop and
 * shutdown end proxies and remove them, and a proxy that dies on its own is dropped. The manager's
 * factory and logger are global, so end shuts everything down and restores a default factory and
 * no logger after each test. Whether a proxy listens is checked by trying to bind its port.
 */
package eac.proxy

import eac.common.TcpProxy
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.BindException
import java.net.ServerSocket
import java.util.Collections

class TcpProxyManagerTest {
    private val logs = Collections.synchronizedList(mutableListOf<String>())

    @AfterEach
    fun end() {
        TcpProxyManager.shutdown()
        TcpProxyManager.tcpProxyFactory = TcpProxyFactory()
        TcpProxyManager.logger = null
    }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * Binding fails with BindException when something already listens on the port.
     */
    private fun listens(port: Int) = try { ServerSocket(port).close(); false } catch (e: BindException) { true }

    @Test
    fun keepsOneProxyAPort() {
        TcpProxyManager.logger = { logs.add(it) }
        val port = freePort()
        val proxy = TcpProxyManager.create(port)
        // A second create for the same port returns the existing proxy and logs nothing more.
        assertSame(proxy, TcpProxyManager.create(port))
        assertEquals(listOf("PX: Create tcpProxy => port: $port"), logs)
        assertEquals(1, TcpProxyManager.count())
        val other = TcpProxyManager.create(freePort())
        // Both listen, so their servers are set and stop can end them
        until { listens(port) && listens(other.getPort()) }
        assertEquals(listOf(proxy, other), TcpProxyManager.list())
        TcpProxyManager.stop(port)
        // stop removes the proxy from the registry at once, while the proxy stops listening later.
        assertNull(TcpProxyManager.get(port))
        assertEquals(1, TcpProxyManager.count())
        until { !proxy.isActive() }
        TcpProxyManager.shutdown()
        assertEquals(0, TcpProxyManager.count())
        until { !other.isActive() }
    }

    @Test
    fun dropsDeadProxy() {
        TcpProxyManager.tcpProxyFactory = object : TcpProxyFactory() {
            // The factory ignores the asked port and builds a proxy on port 0 that logs into logs,
            // so it fails to start.
            override fun create(port: Int) = TcpProxy(0) { logs.add(it) }.apply { setDebugMode(true) }
        }
        val proxy = TcpProxyManager.create(freePort())
        until { logs.contains("TcpProxy[0]: ERROR: Wrong port: 0") }
        until { !proxy.isActive() }
        assertNull(TcpProxyManager.get(0))
        // The dead proxy left the registry without any stop call.
        assertEquals(0, TcpProxyManager.count())
    }
}
