package eac.network

/**
 * Error handler: true if the connection must be broken
 */
interface IError<T> {
    /**
     * Return true to have the connection broken after this error.
     */
    fun invoke(value: T, error: Throwable): Boolean
}
