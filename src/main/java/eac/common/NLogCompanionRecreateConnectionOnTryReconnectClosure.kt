package eac.common

import eac.network.Connection
import java.util.concurrent.atomic.AtomicBoolean

internal class NLogCompanionRecreateConnectionOnTryReconnectClosure(
    private val callback: (Boolean) -> Unit,
    private val connection: Connection,
    private val isFirstConnected: AtomicBoolean,
    private val onFirstConnectState: ((Boolean) -> Unit)?,
) : (Connection, Int) -> Boolean
{
    override fun invoke(unusedConnection: Connection, unusedIndex: Int): Boolean {
        if (!isFirstConnected.get()) {
            NLog.workStatus.set(NLog.STATUS_STOPPED)
            callback(false)

            return true
        }

        return false
    }
}
