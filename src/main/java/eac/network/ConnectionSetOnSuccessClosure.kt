/*
 * Wraps a success handler so an exception thrown inside it is printed and swallowed.
 */
package eac.network

internal class ConnectionSetOnSuccessClosure(private val l:(Connection.Data)->Unit) : (Connection.Data)->Unit {
    override fun invoke(d: Connection.Data) {
        try {
            l.invoke(d)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
