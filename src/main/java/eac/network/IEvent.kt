package eac.network

/**
 * Event handler
 */
interface IEvent<T> {
    /**
     * Called with the object the event concerns.
     */
    fun invoke(value: T)
}
