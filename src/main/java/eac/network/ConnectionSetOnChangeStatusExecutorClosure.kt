/*
 * Hands each status value to the executor, which runs the wrapped listener there; an error the
 * listener throws is printed, not passed back.
 */
package eac.network

import eac.execute.Executor

internal class ConnectionSetOnChangeStatusExecutorClosure(private val exe:Executor,private val l:(Int)->Unit) : (Int)->Unit {
    override fun invoke(d: Int) {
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
