/*
 * Waits up to NLog.WAIT_TIMEOUT_RESPONSE_LOG_ADDRESS ms, checking every 100 ms, for
 * NLog.udpConnection to clear; if it is still set, it reports false through NLog.callback and
 * shuts NLog down.
 */
package eac.common

internal object NLogCompanionCancelUdpTimeoutClosure : Runnable {
    override fun run() {
        val started = System.currentTimeMillis()

        while (NLog.udpConnection != null && System.currentTimeMillis() - started < NLog.WAIT_TIMEOUT_RESPONSE_LOG_ADDRESS) {
            Tools.sleep(100)
        }

        NLog.udpConnection?.also {
            NLog.callback?.invoke(false)
            NLog.shutdown()
        }
    }
}
