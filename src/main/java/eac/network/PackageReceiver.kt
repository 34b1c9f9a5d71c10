/*
 * Wraps a Connection by swapping in its own onReceived handler, then splits the incoming byte
 * stream into messages in one of two modes. If register is given a listener, every chunk goes
 * through DataTools. There each message is a 4-byte big-endian length followed by that many bytes,
 * and each complete payload is handed to the listener. Without a listener, the handler parks each
 * chunk in tmpBuffer and a caller pulls chunks with receive(), which keeps bytes past the expected
 * length in restData for the next call. The send overloads only forward to the registered
 * connection.
 */
package eac.network

import eac.common.Tools
import eac.network.Configure.Translate.TRUE
import eac.network.Configure.Translate.UNDEFINED
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset

class PackageReceiver @JvmOverloads constructor(connection: Connection? = null, listener: ((connection: Connection, data: ByteArray) -> Unit)? = null) :
        ISender, IReceiver {
    /**
     * Pause passed to Tools.sleep by both polling loops: the handler waiting for tmpBuffer to
     * empty, and receive() waiting for data.
     */
    protected val WAIT_TIMEOUT = 10L
    @Volatile
    private var tmpBuffer:ByteArray? = null
    /**
     * Bytes of a chunk that lay past the expected length in receive(); the next receive() reads
     * them before tmpBuffer.
     */
    private var restData: ByteArray? = null
    private var connection:Connection? = null
    private var configure: Configure? = null
    /**
     * The handler the connection had before register replaced it; unregister puts it back when it
     * is non-null.
     */
    private var onReceivedFromConnection:((connection: Connection, data: ByteArray)->Unit)? = null
    /**
     * Handler installed on the connection: in async mode it parses framed messages, otherwise it
     * blocks until the previous chunk has been taken by receive() so that no chunk is overwritten.
     */
    private val onReceivedInternal = { connection:Connection, data: ByteArray ->
        val _dataTools = dataTools
        if (_dataTools != null) {
            onReceive(connection, _dataTools, data)
        } else {
            while (tmpBuffer != null) Tools.sleep(WAIT_TIMEOUT)
            tmpBuffer = data
        }
        Unit
    }
    /**
     * Non-null only when register got a listener; it marks async mode, in which receive() throws.
     */
    private var dataTools:DataTools? = null

    init {
        if (connection != null) register(connection, listener)
    }

    /**
     * Отмена регистрации соединения
     */
    fun unregister() = let {
        // Clears all parsing state, so a partial message from the old connection never leaks into
        // the next one.
        restData = null
        dataTools = null
        onReceivedFromConnection?.let { onReceived -> connection?.onReceived = onReceived }
        // Returns the detached connection, or null if none was registered.
        connection.also { connection = null }
    }

    fun register(connection: Connection, listener: ((connection: Connection, data: ByteArray) -> Unit)? = null) = this.also {
        // Detaches any previous connection first and restores its handler before this one is
        // hooked.
        unregister()
        this.connection = connection
        if (listener != null) dataTools = DataTools(onPrefixListener = listener)
        // Saved before replacing it so unregister can restore it.
        onReceivedFromConnection = connection.onReceived
        connection.onReceived = onReceivedInternal
        if (!connection.isRunning()) connection.start()
    }

    /**
     * Every send overload returns null without sending when no connection is registered.
     */
    override fun send(data: ByteArray, offset: Int, length: Int) = connection?.send(data, offset, length)
    override fun send(data: ByteArray, offset: Int, length: Int, call: Connection.Call?) = connection?.send(data, offset, length, call)
    override fun send(data: ByteArray, length: Int) = connection?.send(data, length)
    override fun send(data: ByteArray, length: Int, call: Connection.Call?) = connection?.send(data, length, call)
    override fun send(data: ByteArray) = connection?.send(data)
    override fun send(data: ByteArray, call: Connection.Call?) = connection?.send(data, call)
    override fun send(data: Long) = connection?.send(data)
    override fun send(data: Long, call: Connection.Call?) = connection?.send(data, call)
    override fun send(data: Double) = connection?.send(data)
    override fun send(data: Double, call: Connection.Call?) = connection?.send(data, call)
    override fun send(data: Int) = connection?.send(data)
    override fun send(data: Int, call: Connection.Call?) = connection?.send(data, call)
    override fun send(data: Float) = connection?.send(data)
    override fun send(data: Float, call: Connection.Call?) = connection?.send(data, call)
    override fun send(data: Short) = connection?.send(data)
    override fun send(data: Short, call: Connection.Call?) = connection?.send(data, call)
    override fun send(data: Char) = connection?.send(data)
    override fun send(data: Char, call: Connection.Call?) = connection?.send(data, call)
    override fun send(data: Byte) = connection?.send(data)
    override fun send(data: Byte, call: Connection.Call?) = connection?.send(data, call)
    override fun send(data: Boolean) = connection?.send(data)
    override fun send(data: Boolean, call: Connection.Call?) = connection?.send(data, call)

    override fun send(data: String) = connection?.send(data)
    override fun send(data: String, charset: Charset) = connection?.send(data, charset)
    override fun send(data: String, call: Connection.Call?) = connection?.send(data, call)
    override fun send(data: String, charset: Charset, call: Connection.Call?) = connection?.send(data, charset, call)

    override fun receive(): ByteArray? {
        if (dataTools != null) throw IllegalStateException("Async mode already initialized")
        var result:ByteArray? = null
        // A Configure set by receive(configure) applies to this call only; it is cleared at the
        // end, so a later plain receive() uses defaults.
        val _configure = configure ?: Configure()
        val _connection = connection ?: run {
            _configure.onError?.invoke(IllegalStateException("Connection is unregistered"))
            return null
        }
        var totalReceiveLength = _configure.length
        var data:ByteArray? = null
        // A positive length fixes the message size up front; zero means the size comes from a
        // header or, when translate is UNDEFINED, the next chunk is returned as a whole.
        if (totalReceiveLength > 0) result = if (_configure.resultInMemory) ByteArray(totalReceiveLength) else null
        else if (totalReceiveLength < 0) throw IllegalArgumentException("configure.length < 0")
        var position = 0
        val startTime = System.currentTimeMillis()
        var errorMessage = "Has error on receive data"
        // The second condition keeps the loop running while the length is still unknown (zero) and
        // nothing has been read yet.
        while (_connection.isRunning() && (position != totalReceiveLength || result == null && position == 0)) {
            // The rest of the previous chunk came first
            val fromTmp = restData == null
            data = if (fromTmp) tmpBuffer else restData
            restData = null

            if (data == null) {
                // timeout is compared with elapsed milliseconds; zero or less waits for as long as
                // the connection runs. After onTimeout, onError is also called when resultInMemory
                // is set, since result is null.
                if (_configure.timeout > 0 && System.currentTimeMillis() - startTime > _configure.timeout) {
                    _configure.onTimeout?.invoke()
                    result = null
                    break
                }
                Tools.sleep(WAIT_TIMEOUT)
                continue
            } else if (totalReceiveLength == 0 && _configure.translate != UNDEFINED) {
                // The header must sit whole in one chunk; with fewer than 4 bytes the loop stops
                // with result null.
                if (data.size < 4) {
                    // error: data not enough (4 bytes)
                    errorMessage = "Not enough data"
                    break
                } else {
                    totalReceiveLength = getTotalReceiveLength(_configure.translate, data)

                    result = if (_configure.resultInMemory) ByteArray(totalReceiveLength) else null
                    val fragment = data
                    // Drops the 4 header bytes so only payload is counted against the length.
                    data = ByteArray(fragment.size - 4).also { System.arraycopy(fragment, 4, it, 0, it.size) }
                }
            }
            // Length is still zero here only when translate is UNDEFINED, or when a header of zero
            // was read without resultInMemory; the chunk is then taken as it is.
            if (result == null && totalReceiveLength == 0) {
                result = data
                position = data.size
                _configure.onFragment?.invoke(data.size, data)
                if (fromTmp) tmpBuffer = null
                break
            }
            // Example: length 10, position 0, chunk of 16 bytes gives rest 10; the first 10 bytes
            // complete this message and the last 6 go to restData for the next receive().
            if (position + data.size > totalReceiveLength) {
                val rest = totalReceiveLength - position
                val fragment: ByteArray = data
                data = ByteArray(rest).also { System.arraycopy(fragment, 0, it, 0, it.size) }
                (fragment.size - rest).also {
                    if (it > 0) {
                        val restFragment = ByteArray(it)
                        System.arraycopy(fragment, rest, restFragment, 0, restFragment.size)
                        restData = restFragment
                    }
                }
            }
            val fragmentSize = data.size
            if (result != null) {
                System.arraycopy(data, 0, result, position, fragmentSize)
            }
            position += fragmentSize
            // onFragment gets the running total of bytes received, not this fragment's size.
            _configure.onFragment?.invoke(position, data)
            // Freeing the slot lets the blocked handler deliver the next chunk.
            if (fromTmp) tmpBuffer = null
        }
        // A result the connection ended before filling is no result
        if (result != null && position != result.size) result = null
        // With resultInMemory off, result stays null, so neither callback fires and data reaches
        // the caller only through onFragment, except in the whole-chunk case, which still reaches
        // onComplete.
        if (result == null && _configure.resultInMemory) {
            _configure.onError?.invoke(Exception(errorMessage))
        } else result?.let { data ->
            _configure.onComplete?.invoke(data)
        }
        configure = null
        return result
    }

    override fun receive(configure: Configure): ByteArray? {
        if (dataTools != null) throw IllegalStateException("Async mode already initialized")
        this.configure = configure
        return receive()
    }


    private fun getTotalReceiveLength(type: Configure.Translate, data: ByteArray): Int {
        // TRUE reads the header as little-endian by reversing it: bytes 0A 00 00 00 give 10. Any
        // other value reads it big-endian, where the same bytes give 167772160.
        return if (type == TRUE) {
            val d = ByteArray(4)
            d[0] = data[3]
            d[1] = data[2]
            d[2] = data[1]
            d[3] = data[0]
            ByteBuffer.wrap(d).int
        } else ByteBuffer.wrap(data).int
    }

    /**
     * tailSize is the number of payload bytes still missing for the current message (0 means a
     * header is expected next), buffer collects that payload, and restBytes holds a header split
     * across chunks.
     */
    private data class DataTools(var tailSize: Int = 0, val buffer: ByteArrayOutputStream = ByteArrayOutputStream(), var restBytes: ByteArray? = null, val onPrefixListener: (connection: Connection, data: ByteArray) -> Unit)

    private fun onReceive(connection: Connection, tools: DataTools, data: ByteArray) {
        var sourceData = data
        /**
         * restBytes is only ever a header of 1 to 3 bytes, so prepending it lets the header be
         * read whole, e.g. [00 00] saved and [00 05 ...] arriving.
         */
        tools.restBytes?.let { restBytes ->
            val rest = restBytes.size
            sourceData = ByteArray(rest + data.size)
            System.arraycopy(restBytes, 0, sourceData, 0, rest)
            System.arraycopy(data, 0, sourceData, rest, sourceData.size - rest)
            tools.restBytes = null
        }
        val byteBuffer = ByteBuffer.wrap(sourceData)
        onReceive(connection, tools, byteBuffer)
    }

    private fun onReceive(connection: Connection, tools: DataTools, byteBuffer: ByteBuffer) {
        if (tools.tailSize == 0) getSize(connection, tools, byteBuffer)
        else getTail(connection, tools, byteBuffer)
    }

    /**
     * Получение кол-ва байт данных
     */
    private fun getSize(connection: Connection, tools: DataTools, byteBuffer: ByteBuffer) {
        // A header cut off at the chunk end is kept in restBytes and finished by the next chunk.
        if (byteBuffer.remaining() < 4) {
            byteBuffer.remaining().let { restSize ->
                if (restSize > 0) tools.restBytes = ByteArray(restSize).also(byteBuffer::get)
            }
            return
        }
        // ByteBuffer reads big-endian by default. A negative size throws out of the connection's
        // handler.
        tools.tailSize = byteBuffer.int.also { if (it < 0) throw IllegalStateException("Tail size is negative") }
        // A zero size in the middle of a chunk is skipped; at the end of a chunk it goes to
        // getTail, which calls the listener with an empty array.
        if (tools.tailSize == 0 && byteBuffer.hasRemaining()) {
            // Получена метка с кол-вом данных=0, но в сообщении есть ещё данные
            getSize(connection, tools, byteBuffer)
        } else getTail(connection, tools, byteBuffer)
    }

    /**
     * Данные полученных сообщений сохраняются в массив пока не будет получено все сообщение
     */
    private fun getTail(connection: Connection, tools: DataTools, byteBuffer: ByteBuffer) {
        val remaining = byteBuffer.remaining()
        // Takes no more than the current message needs, so bytes of the next message stay in the
        // buffer.
        val tail = Math.min(tools.tailSize, remaining)
        val rest = ByteArray(tail)
        byteBuffer.get(rest)
        tools.buffer.write(rest)
        tools.tailSize -= tail
        if (tools.tailSize == 0) {
            tools.onPrefixListener(connection, tools.buffer.toByteArray())
            // Reset after delivery so the next message starts with an empty buffer.
            tools.buffer.reset()
        }
        // Example: chunk 00 00 00 03 41 42 43 00 00 delivers 41 42 43, then the last 2 bytes are
        // saved as restBytes for the next header.
        if (byteBuffer.hasRemaining()) getSize(connection, tools, byteBuffer)
    }
}
