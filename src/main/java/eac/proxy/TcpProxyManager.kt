/*
 * Keeps a shared registry of TCP proxies keyed by port, guarded by one lock on the internal list.
 * create reuses a live proxy found by get, or builds, registers and starts a new one through the
 * replaceable factory. Lookups and stops also drop inactive proxies, so reading the list prunes
 * it; shutdown empties it.
 */
package eac.proxy

import eac.common.TcpProxy
import eac.common.Tools

@Suppress("MemberVisibilityCanBePrivate", "unused")
object TcpProxyManager {

    /**
     * Can be swapped for a TcpProxyFactory subclass to supply other proxies; only create reads it.
     */
    var tcpProxyFactory: TcpProxyFactory = TcpProxyFactory()
    var logger: ((String) -> Unit)? = null
    private val tcpProxy = mutableListOf<TcpProxy>()

    /**
     * Dead entries have their routes cleared and are removed during the scan, so a lookup also
     * changes the list; the first live proxy on the port wins.
     */
    fun get(port: Int): TcpProxy? {
        synchronized(tcpProxy) {
            var findProxy: TcpProxy? = null
            val iterator = tcpProxy.iterator()
            while (iterator.hasNext()) {
                val proxy = iterator.next()
                if (!proxy.isActive()) {
                    logD("Remove dead tcpProxy => port: ${proxy.getPort()}")
                    proxy.clearRoutes()
                    iterator.remove()
                    continue
                }
                if (findProxy == null && proxy.getPort() == port) {
                    findProxy = proxy
                }
            }
            return findProxy
        }
    }

    fun create(port: Int): TcpProxy {
        // The lock is reentrant, so calling get inside it keeps the check and the add atomic
        // against other threads.
        synchronized(tcpProxy) {
            var findProxy: TcpProxy? = get(port = port)
            if (findProxy == null) {
                logD("Create tcpProxy => port: $port")
                val proxy = tcpProxyFactory.create(port = port)
                tcpProxy.add(element = proxy)
                proxy.start()
                findProxy = proxy
            }
            return findProxy
        }
    }

    /**
     * Unlike get, this keeps scanning after a match and stops every live proxy on the port.
     */
    fun stop(port: Int) {
        synchronized(tcpProxy) {
            val iterator = tcpProxy.iterator()
            while (iterator.hasNext()) {
                val proxy = iterator.next()
                if (!proxy.isActive()) {
                    logD("Remove dead tcpProxy => port: ${proxy.getPort()}")
                    proxy.clearRoutes()
                    iterator.remove()
                    continue
                }
                if (proxy.getPort() == port) {
                    logD("Stop tcpProxy => port: ${proxy.getPort()}")
                    proxy.clearRoutes()
                    iterator.remove()
                    proxy.shutdown()
                }
            }
        }
    }

    fun shutdown() {
        synchronized(tcpProxy) {
            val iterator = tcpProxy.iterator()
            while (iterator.hasNext()) {
                val proxy = iterator.next()
                iterator.remove()
                logD("Stop tcpProxy => port: ${proxy.getPort()}")
                proxy.clearRoutes()
                proxy.shutdown()
            }
        }
    }

    fun list(): List<TcpProxy> {
        synchronized(tcpProxy) {
            val list = mutableListOf<TcpProxy>() // create a copy
            list.addAll(elements = tcpProxy)
            return list
        }
    }

    fun count(): Int {
        synchronized(tcpProxy) { return tcpProxy.size }
    }

    /**
     * Does nothing while logger is null; formatting of the varargs is left to the apply extension
     * from Tools.
     */
    private fun logD(msg: String, vararg args: Any?) = logger?.invoke("PX: " + with(Tools) { msg.apply(*args) })

}
