package eac.network

internal class ConnectionDefaultOnErrorClosure(private val connection:Connection) : (Connection,Throwable)->Boolean {
    override fun invoke(c: Connection, e: Throwable): Boolean {
        // When dispatched to the executor the handler's result is not awaited, so false is returned
        var re = false
        connection.onErrorEvent?.let {
            val exe = connection.callExecutor
            if (exe == null) re = it.invoke(c,e) else exe.execute(Runnable { it.invoke(c,e) })
        }
        return re
    }
}
