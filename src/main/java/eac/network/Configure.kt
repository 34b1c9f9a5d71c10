package eac.network

/**
 * Settings of a synchronous receive
 */
class Configure {
    // Length of the data, 0 if it is not known beforehand
    var length = 0
    // Whether the result is collected in memory
    var resultInMemory = true
    // Timeout in milliseconds, 0: none
    var timeout = 0L
    // How the length prefix is read
    var translate = Translate.UNDEFINED
    /**
     * All four handlers are optional and null by default.
     */
    var onTimeout: (() -> Unit)? = null
    var onError: ((Throwable) -> Unit)? = null
    // Position reached and the received fragment
    var onFragment: ((Int, ByteArray) -> Unit)? = null
    var onComplete: ((ByteArray) -> Unit)? = null

    /**
     * UNDEFINED: no length prefix; TRUE: a 4-byte little-endian prefix; FALSE: a 4-byte big-endian prefix
     */
    enum class Translate { UNDEFINED, TRUE, FALSE }
}
