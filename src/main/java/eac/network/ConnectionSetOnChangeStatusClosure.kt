/*
 * Wraps a status listener so that any Throwable it throws is printed instead of reaching the
 * caller.
 */
package eac.network

internal class ConnectionSetOnChangeStatusClosure(private val l:(Int)->Unit) : (Int)->Unit{
    override fun invoke(d: Int) {
        try {
            l.invoke(d)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
