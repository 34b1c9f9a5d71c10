/*
 * Forwards a status code to the connection's change-status listener, and does nothing when no
 * listener is set.
 */
package eac.network

internal class ConnectionDefaultOnChangeStatusClosure(private val connection:Connection) : (Int)->Unit {
    override fun invoke(d: Int) {
        connection.onChangeStatusEvent?.let {
            val exe = connection.callExecutor
            // With no executor, the listener runs on the calling thread; otherwise it is handed to
            // the executor.
            if (exe == null) it.invoke(d) else exe.execute(Runnable { it.invoke(d) })
        }
    }
}
