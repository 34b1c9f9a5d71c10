/*
 * Queues each disconnect call on the executor as a ConnectionSetOnDisconnectedExecutorRunnable
 * built from the owning connection, the listener and the passed connection.
 */
package eac.network

import eac.execute.Executor

internal class ConnectionSetOnDisconnectedExecutorClosure(private val connection:Connection, private val exe:Executor,private val l:(Connection)->Unit) : (Connection)->Unit {
    override fun invoke(c: Connection) {
        exe.execute(ConnectionSetOnDisconnectedExecutorRunnable(connection, l, c))
    }
}
