package eac.network

internal class ConnectionDefaultOnTryReconnectClosure(private val connection:Connection) : (Connection,Int)->Boolean {
    override fun invoke(c: Connection, counter: Int): Boolean {
        // When dispatched to the executor the handler's result is not awaited, so false is returned
        var re = false
        connection.onTryReconnectEvent?.let {
            val exe = connection.callExecutor
            if (exe == null) re = it.invoke(c,counter) else exe.execute(Runnable { it.invoke(c,counter) })
        }
        return re
    }
}
