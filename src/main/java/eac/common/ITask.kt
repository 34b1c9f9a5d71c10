package eac.common

import eac.network.Connection

interface ITask {
    fun invoke(connection: Connection)
}
