/*
 * Handles reconnect attempts. If no connection has succeeded yet, it stops NLog, reports false
 * through the callback and returns true. After a first connect, tracked through the flag shared
 * with the on-connected closure, it returns false.
 */
package eac.common

import eac.network.Connection
import java.util.concurrent.atomic.AtomicBoolean

internal class NLogCompanionRecreateConnectionOnTryReconnectClosure(
    private val callback: (Boolean) -> Unit,
    private val isFirstConnected: AtomicBoolean,
) : (Connection, Int) -> Boolean
{
    override fun invoke(unusedConnection: Connection, unusedCounter: Int): Boolean {
        if (!isFirstConnected.get()) {
            NLog.workStatus.set(NLog.STATUS_STOPPED)
            callback(false)

            return true
        }

        return false
    }
}
