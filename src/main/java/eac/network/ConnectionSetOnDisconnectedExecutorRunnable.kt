/*
 * Disconnect task: notifies the connection's server, if any, then the listener; a throwable from
 * either goes to onError.
 */
package eac.network

internal class ConnectionSetOnDisconnectedExecutorRunnable(private val connection:Connection,private val l:(Connection)->Unit,private val c:Connection) : Runnable {
    override fun run() {
        try {
            connection.server?.onDisconnected(c)
            // Skipped when the server notification throws.
            l.invoke(c)
        } catch (e: Throwable) {
            connection.onError.invoke(c,e)
        }
    }
}
