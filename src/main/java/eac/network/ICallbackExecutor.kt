package eac.network

import eac.execute.Executor

/**
 * Holds the executor that runs the handlers
 */
interface ICallbackExecutor {
    /**
     * Executor the handler calls are handed to; it may be unset.
     */
    var callExecutor: Executor?
}
