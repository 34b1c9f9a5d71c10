/*
 * Wraps a received-bytes listener so each incoming buffer is handled on the given executor, with
 * listener failures reported through the connection's onError instead of escaping.
 */
package eac.network

import eac.execute.Executor

internal class ConnectionSetOnReceivedExecutorClosure(private val connection:Connection, private val exe:Executor,private val l:(Connection,ByteArray)->Unit) : (Connection,ByteArray)->Unit {
    override fun invoke(c: Connection, b: ByteArray) {
        exe.execute(object : Runnable {
            override fun run() {
                try {
                    // The array is passed by reference, not copied, so its contents must stay
                    // unchanged until this task runs.
                    l.invoke(c, b)
                } catch (e: Throwable) {
                    connection.onError.invoke(c, e)
                }
            }
        })
    }
}
