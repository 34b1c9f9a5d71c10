/*
 * Hands each Data to the executor, which runs the wrapped listener there; an error the listener
 * throws is printed, not rethrown.
 */
package eac.network

import eac.execute.Executor

internal class ConnectionSetOnSuccessExecutorClosure(private val exe:Executor,private val l:(Connection.Data)->Unit) : (Connection.Data)->Unit {
    override fun invoke(d: Connection.Data) {
        exe.execute(object : Runnable {
            override fun run() {
                try {
                    l.invoke(d)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }
}
