package eac.network

/**
 * Handler giving a result
 */
interface IResult<T> {
    /**
     * Takes no arguments; the returned value is the result.
     */
    fun invoke(): T
}
