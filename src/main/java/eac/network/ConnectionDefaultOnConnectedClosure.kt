/*
 * Forwards a connected notice to the connection's connected listener, and does nothing when none
 * is set.
 */
package eac.network

internal class ConnectionDefaultOnConnectedClosure(private val connection:Connection) : (Connection)->Unit {
    override fun invoke(c: Connection) {
        connection.onConnectedEvent?.let {
            val exe = connection.callExecutor
            // The listener and executor are read on each call, so changes made after construction
            // take effect.
            if (exe == null) it.invoke(c) else exe.execute(Runnable { it.invoke(c) })
        }
    }
}
