/*
 * Prints any connection error and returns false to the Connection that called it.
 */
package eac.common

import eac.network.Connection

internal object NLogCompanionRecreateConnectionOnErrorClosure : (Connection, Throwable) -> Boolean {
    override fun invoke(unusedConnection: Connection, error: Throwable): Boolean {
        error.printStackTrace()
        return false
    }
}
