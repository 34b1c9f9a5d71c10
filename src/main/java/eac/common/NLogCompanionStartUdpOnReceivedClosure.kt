/*
 * Takes the UDP reply as text in the default charset and starts NLog with the address, reply, tag,
 * callback and executor. When Tools.tryCatch hands back a throwable, it prints it and falls back
 * to NLog._start with only the address.
 */
package eac.common

import eac.execute.Executor
import eac.network.Udp
import java.net.InetAddress

internal class NLogCompanionStartUdpOnReceivedClosure(
    private val address: InetAddress,
    private val tag: String?,
    private val call: ((Boolean) -> Unit)?,
    private val executor: Executor?,
) : (Udp, ByteArray) -> Unit
{
    override fun invoke(unusedUdp: Udp, bytes: ByteArray) {
        Tools.tryCatch {
            NLog._start(address, String(bytes), tag, call, executor)
        }?.also {
            it.printStackTrace()
            NLog._start(address)
        }
    }
}
