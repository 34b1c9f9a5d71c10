/*
 * Handles the first connect attempt's outcome. Success is passed on to the config's callback. On
 * failure it retries through NLog.start with the broadcast port and stored settings, and marks
 * NLog stopped if that returns false.
 */
package eac.common

internal class NLogCompanionStartFallbackClosure(
    private val config: NLog.ConnectConfig,
) : (Boolean) -> Unit
{
    override fun invoke(isConnected: Boolean) {
        if (!isConnected) {
            if (!NLog.start(
                    config.broadcastPort,
                    config.request,
                    config.uniqueId,
                    config.executor,
                    config.callback
                )
            ) {
                NLog.workStatus.set(NLog.STATUS_STOPPED)
            }

            return
        }

        // Only reached when isConnected is true.
        config.callback?.invoke(isConnected)
    }
}
