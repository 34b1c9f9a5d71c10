/*
 * Runs the wrapped connect listener on the executor; an error it throws goes to the owning
 * connection's onError with the passed connection, and onError's result is dropped.
 */
package eac.network

import eac.execute.Executor

internal class ConnectionSetOnConnectingExecutorClosure(private val connection:Connection, private val exe:Executor,private val l:(Connection)->Unit) : (Connection)->Unit {
    override fun invoke(c: Connection) {
        exe.execute(object : Runnable {
            override fun run() {
                try {
                    l.invoke(c)
                } catch (e: Throwable) {
                    connection.onError.invoke(c, e)
                }
            }
        })
    }
}
