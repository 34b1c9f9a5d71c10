/*
 * Tells the owning server about the disconnect, then passes it to the connection's disconnected
 * listener, either directly or through the executor.
 */
package eac.network

internal class ConnectionDefaultOnDisconnectedClosure(private val connection: Connection) : (Connection)->Unit {
    override fun invoke(c: Connection) {
        // The server is told first and on the calling thread, even when no listener is set.
        connection.server?.onDisconnected(c)
        connection.onDisconnectedEvent?.let {
            val exe = connection.callExecutor
            if (exe == null) it.invoke(c) else exe.execute(Runnable { it.invoke(c) })
        }
    }
}
