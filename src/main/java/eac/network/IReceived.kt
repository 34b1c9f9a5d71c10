package eac.network

/**
 * Handler of received data
 */
interface IReceived<T> {
    /**
     * Called with the connection and the bytes it received.
     */
    fun invoke(connection: T, data: ByteArray)
}
