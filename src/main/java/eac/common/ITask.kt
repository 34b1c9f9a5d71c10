/*
 * Declares work that callers run against a Connection by invoking it.
 */
package eac.common

import eac.network.Connection

interface ITask {
    operator fun invoke(connection: Connection)
}
