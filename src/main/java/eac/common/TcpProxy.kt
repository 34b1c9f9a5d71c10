/*
 * Runs a thread that listens on a TCP port and forwards each connection to a target chosen by
 * matching the connection's first received chunk against HTTP request-line routes. run starts a
 * Server, stores it in a shared field and polls until it stops. Each connection gets its own copy
 * of the route list, taken under the routes lock. The first chunk picks the first matching route,
 * opens an outbound Tcp, rewrites the Host header and forwards the chunk. Later chunks pass
 * straight through, and a disconnect on either side shuts down the other.
 */
package eac.common

import eac.network.Connection
import eac.network.Server
import eac.network.Tcp
import java.net.BindException
import java.net.URI
import java.util.Objects

class TcpProxy(private var port: Int, private var logger: ((String) -> Unit)? = null) : Thread() {

    private val routes = mutableListOf<Route>()

    /**
     * Written by the proxy thread in run and read from other threads by shutdown and isActive.
     */
    @Volatile
    private var server: Server? = null

    private var debugMode = false


    fun getPort() = port

    fun setPort(port: Int) {
        this.port = port
    }

    fun getLogger() = logger

    fun setLogger(logger: ((String) -> Unit)?) {
        this.logger = logger
    }

    fun addRoute(value: String) {
        Route.create(value)?.let { addRoute(it) }
    }

    fun addRoute(route: Route) {
        synchronized(routes) {
            routes.add(route)
            log("Add route: $route")
        }
    }

    /**
     * Only the first route whose query equals the parsed one is removed; the target part is
     * ignored, so "get:/a" removes a route built from "GET:/a=>host".
     */
    fun remoteRoute(value: String) {
        Query.create(value)?.also { query ->
            synchronized(routes) {
                val it = routes.iterator()
                while (it.hasNext()) {
                    val route = it.next()
                    if (query == route.query) {
                        it.remove()
                        log("Remove route: $route")
                        break
                    }
                }
            }
        }
    }

    fun clearRoutes() {
        synchronized(routes) {
            routes.clear()
        }
    }

    /**
     * The field is cleared before stopping, so a second call does nothing; the loop in run then
     * sees the server is not alive and ends. Before run stores a server, this call has no effect.
     */
    fun shutdown() {
        server?.also {
            server = null
            it.shutdown()
        }
    }

    /**
     * While no server is stored (before run stores one or after shutdown), this falls back to
     * whether the thread itself is alive.
     */
    fun isActive() = server?.isAlive ?: isAlive

    fun getRoutes() = synchronized(routes) { routes.toList() }

    fun setDebugMode(value: String) {
        debugMode = value.asBoolean()
    }

    fun setDebugMode(value: Boolean) {
        debugMode = value
    }

    fun isDebugMode() = debugMode

    override fun run() {
        if (port < 1) {
            log("ERROR: Wrong port: $port")
            return
        }
        val server = Server(port, Server.Protocol.TCP)
            .setOnError { _, t ->
                t.printStackTrace()
                // Returns false only for a BindException; every other error gives true.
                t !is BindException
            }
            .setOnConnected { onConnected(getRoutes(), it) }
        server.start()
        this.server = server

        Tools.sleep(100)
        while (server.isAlive)
            Tools.sleep(100)
        server.shutdown()
    }

    private fun onConnected(routes: List<Route>, inTcp: Connection) {
        var outTcp: Tcp? = null
        inTcp
            .setOnReceived<Connection> { _, inBytes ->
                if (outTcp == null) {
                    // One char a byte: a body passes unchanged
                    var content = String(inBytes, Charsets.ISO_8859_1)
                    for (route in routes) {
                        if (route.query.check(content)) {
                            // Routes are tried in the order they were added, and the first match
                            // wins.
                            outTcp = Tcp(route.target.host, route.target.port)
                                .setOnDisconnected<Tcp> { inTcp.shutdown() }
                                .setOnReceived<Tcp> { _, bytes -> inTcp.send(bytes) }.also { out ->
                                    out.start()
                                    Tools.sleep(200)
                                    // Point the Host header at the route's target before forwarding
                                    content = content.replace(
                                        "Host:.*".toRegex(),
                                        "Host: ${route.target.host}:${route.target.port}"
                                    )
                                    log(content)
                                    out.send(content, Charsets.ISO_8859_1)
                                }
                            return@setOnReceived
                        }
                    }
                    // If no route matches, the inbound connection is closed.
                    inTcp.shutdown()
                } else {
                    outTcp?.send(inBytes)
                }
            }
            .setOnDisconnected<Connection> { outTcp?.shutdown() }
    }

    private fun log(message: String, vararg args: String) {
        if (debugMode) {
            // Nothing is logged unless debug mode is on and a logger is set.
            logger?.invoke("TcpProxy[${port}]: " + Tools.apply(message, args))
        }
    }

    /**
     * Only "1", "true" or "yes", after trimming and ignoring case, give true.
     */
    private fun String.asBoolean() = trim().lowercase().let { it == "1" || it == "true" || it == "yes" }

    class Query(
        val type: Type,
        val path: String
    ) {
        enum class Type {GET, POST, PUT, DELETE, ALL}

        /**
         * The path goes into the regex unescaped. Without MULTILINE, "^" anchors at the start of
         * the chunk, so GET with "/api" matches "GET /api HTTP/1.1" but not "/api?x=1". ALL
         * accepts any word as the method.
         */
        private val head by lazy {
            if (type == Type.ALL)
                Regex("^\\w+ $path HTTP")
            else
                Regex("^$type $path HTTP")
        }

        override fun toString() = "$type:$path"

        override fun equals(other: Any?) = hashCode() == other.hashCode()

        override fun hashCode() = Objects.hash(type, path)

        fun check(content: String) = head.containsMatchIn(content)

        companion object {
            fun create(value: String): Query? = try {
                val its = value.split(":")
                when (its.size) {
                    0 -> null
                    // A value without ":" matches every method, e.g. "api" gives ALL:/api.
                    1 -> Query(Type.ALL, its[0].trim().slash())
                    else -> Query(Type.valueOf(its[0].trim().uppercase()), its[1].trim().slash())
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            // An empty path throws here; create catches the exception and returns null.
            private fun String.slash() = if (this[0] == '/') this else "/$this"
        }
    }

    data class Route(
        val query: Query,
        val target: Target
    ) {
        override fun toString() = "$query=>$target"
        companion object {
            fun create(value: String): Route? = try {
                // A value without "=>" fails on its[1]; the catch then returns null.
                val its = value.split("=>")
                val query = Query.create(its[0].trim())
                val target = Target.create(its[1].trim())
                if (query != null && target != null)
                    Route(query, target)
                else
                    null
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    data class Target(val host: String, val port: Int) {
        override fun toString() = "http://$host:$port"

        companion object {
            fun create(value: String): Target? = try {
                // The scheme is added so "host:port" parses as an authority. For example,
                // "backend:9000" gives port 9000, while "backend" alone falls back to 80.
                val url = URI.create("http://$value")
                val port = if (url.port > -1) url.port else 80
                val host = url.host
                Target(host, port)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
