/*
 * Hands outgoing data to the connection's sending listener when one is set, running it directly or
 * through the connection's call executor.
 */
package eac.network

internal class ConnectionDefaultOnSendingClosure(private val connection:Connection) : (Connection.Data)->Unit {
    override fun invoke(d: Connection.Data) {
        connection.onSendingEvent?.let {
            val exe = connection.callExecutor
            if (exe == null) it.invoke(d) else exe.execute(Runnable { it.invoke(d) })
        }
    }

}
