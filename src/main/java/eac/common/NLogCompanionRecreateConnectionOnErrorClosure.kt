package eac.common

import eac.network.Connection

internal object NLogCompanionRecreateConnectionOnErrorClosure : (Connection, Throwable) -> Boolean {
    override fun invoke(unusedConnection: Connection, it: Throwable): Boolean {
        it.printStackTrace()
        return false
    }
}
