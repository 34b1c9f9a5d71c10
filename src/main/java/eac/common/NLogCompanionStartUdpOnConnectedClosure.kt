/*
 * When the UDP socket is ready, it stores the callback before starting the timeout watcher, which
 * reports failure through it, and then sends the request.
 */
package eac.common

import eac.network.Udp

internal class NLogCompanionStartUdpOnConnectedClosure(
    private val call: ((Boolean) -> Unit)?,
    private val request: String,
) : (Udp) -> Unit
{
    override fun invoke(udp: Udp) {
        NLog.callback = call
        NLog.startTimeout()
        udp.send(request)
    }
}
