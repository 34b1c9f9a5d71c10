/*
 * Runs when a connection comes up. It sets the flag it shares with the try-reconnect closure, then
 * sets STATUS_WORKING before starting the sender, since the sender loop exits at once under any
 * other status. Last, it reports success.
 */
package eac.common

import eac.network.Connection
import java.util.concurrent.atomic.AtomicBoolean

internal class NLogCompanionRecreateConnectionOnConnectedClosure(
    private val isFirstConnected: AtomicBoolean,
    private val onFirstConnectState: ((Boolean) -> Unit)?,
) : (Connection) -> Unit
{
    override fun invoke(connection: Connection) {
        isFirstConnected.set(true)
        NLog.workStatus.set(NLog.STATUS_WORKING)
        NLog.createSenderThread()
        onFirstConnectState?.invoke(true)
    }
}
