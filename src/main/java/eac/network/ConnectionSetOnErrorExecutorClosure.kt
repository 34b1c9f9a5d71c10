package eac.network

import eac.execute.Executor

internal class ConnectionSetOnErrorExecutorClosure(private val exe:Executor,private val l:(Connection,Throwable)->Boolean) : (Connection,Throwable)->Boolean {
    override fun invoke(c: Connection, e: Throwable): Boolean {
        // When dispatched to the executor the handler's result is not awaited, so false is returned
        exe.execute(object : Runnable {
            override fun run() {
                try {
                    l.invoke(c, e)
                } catch (t: Throwable) {
                    // An error inside the error handler is only printed.
                    t.printStackTrace()
                }
            }
        })
        return false
    }
}
