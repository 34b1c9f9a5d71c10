package eac.common

import eac.network.Connection

internal object NLogCompanionRecreateConnectionConnectionClosure1x1 : (Connection, Throwable) -> Boolean {
    override fun invoke(unusedConnection: Connection, it: Throwable): Boolean {
        it.printStackTrace()
        return false
    }
}
