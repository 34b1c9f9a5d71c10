/*
 * Passes the received bytes and their connection to the connection's received listener, either
 * directly or through its call executor.
 */
package eac.network

internal class ConnectionDefaultOnReceivedClosure(private val connection: Connection) : (Connection,ByteArray)->Unit {
    override fun invoke(c: Connection, b: ByteArray) {
        connection.onReceivedEvent?.let {
            val exe = connection.callExecutor
            // With an executor, the listener may run later on another thread, after this call has
            // returned.
            if (exe == null) it.invoke(c,b) else exe.execute(Runnable { it.invoke(c,b) })
        }
    }
}
