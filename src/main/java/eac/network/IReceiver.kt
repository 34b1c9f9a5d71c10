package eac.network

/**
 * Receives data from a connection synchronously
 */
interface IReceiver {
    /**
     * Uses default settings; the overload takes a Configure for length, timeout and prefix.
     */
    fun receive(): ByteArray?
    fun receive(configure: Configure): ByteArray?
}
