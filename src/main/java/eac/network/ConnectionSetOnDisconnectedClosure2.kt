package eac.network

import eac.execute.Executor

internal class ConnectionSetOnDisconnectedClosure2(private val connection:Connection, private val exe:Executor,private val l:(Connection)->Unit) : (Connection)->Unit {
    override fun invoke(c: Connection) {
        exe.execute(ConnectionSetOnDisconnectedClosure2x1(connection, l, c))
    }
}
