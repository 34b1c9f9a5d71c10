package eac.network

/**
 * Handler called before a new connection attempt: true stops the connection
 */
interface ITryReconnect<T> {
    fun invoke(connection: T, counter: Int): Boolean
}
