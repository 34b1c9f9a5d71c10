/*
 * Wraps an error handler so an exception thrown inside it is printed and answered with false.
 */
package eac.network

internal class ConnectionSetOnErrorClosure(private val l:(Connection,Throwable)->Boolean) : (Connection,Throwable)->Boolean {
    override fun invoke(c: Connection, e: Throwable): Boolean {
        return try {
            l.invoke(c, e)
        } catch (t: Throwable) {
            t.printStackTrace()
            false
        }
    }
}
