package eac.network

import java.nio.ByteBuffer
import java.nio.charset.Charset

/**
 * Make a connection to a package sender  
 * Uses 4 bytes of data that is in the beginning of the byte chain
 */
class PackageSender @JvmOverloads constructor(connection: Connection? = null) : ISender {

    private var connection: Connection? = null
    private val lengthBuffer = ByteBuffer.allocate(4)
    private val lengthArray = ByteArray(4)

    init {
        connection?.let { register(it) }
    }

    /**
     * Register a connection, replacing the previous one  
     * If the connection was not already in a start state, it will start the connection
     * @return self
     */
    fun register(connection: Connection): PackageSender {
        unregister()
        this.connection = connection
        if(!connection.isRunning()) {
            connection.start()
        }
        return this;
    }

    /** @return The connection used before it was unregistered */
    fun unregister(): Connection? {
        val c = connection
        connection = null
        return c
    }

    /** Sends a package over the connection, prefixed with its length */
    override fun send(data: ByteArray, offset: Int, length: Int): Connection.Data? = send(data, offset, length, null)
    override fun send(data: ByteArray, offset: Int, length: Int, call: Connection.Call?): Connection.Data? {
        val conn = connection ?: return null
        if(!conn.isRunning()) return null
        lengthBuffer.putInt(length)
        lengthBuffer.position(0)
        lengthBuffer.get(lengthArray)
        lengthBuffer.clear()
        val envelope = ByteArray(lengthArray.size + length)
        System.arraycopy(lengthArray, 0, envelope, 0, lengthArray.size)
        System.arraycopy(data, offset, envelope, lengthArray.size, length)
        return conn.send(envelope, call)
    }
    /** Sends a package over the connection */
    override fun send(data: ByteArray, length: Int): Connection.Data? = send(data, length, null)
    override fun send(data: ByteArray, length: Int, call: Connection.Call?): Connection.Data? = send(data, 0, length, call)
    /** Sends a package over the connection */
    override fun send(data: ByteArray): Connection.Data? = send(data, null)
    override fun send(data: ByteArray, call: Connection.Call?): Connection.Data? = send(data, 0, data.size, call)

    /** Sends a package over the connection */
    override fun send(data: Long): Connection.Data? = send(data, null)
    override fun send(data: Long, call: Connection.Call?): Connection.Data? {
        val buf = buffer(8).putLong(data)
        return send(buf, call)
    }
    /** Sends a package over the connection */
    override fun send(data: Double): Connection.Data? = send(data, null)
    override fun send(data: Double, call: Connection.Call?): Connection.Data? {
        val buf = buffer(8).putDouble(data)
        return send(buf, call)
    }
    /** Sends a package over the connection */
    override fun send(data: Int): Connection.Data? = send(data, null)
    override fun send(data: Int, call: Connection.Call?): Connection.Data? {
        val buf = buffer(4).putInt(data)
        return send(buf, call)
    }
    /** Sends a package over the connection */
    override fun send(data: Float): Connection.Data? = send(data, null)
    override fun send(data: Float, call: Connection.Call?): Connection.Data? {
        val buf = buffer(4).putFloat(data)
        return send(buf, call)
    }
    /** Sends a package over the connection */
    override fun send(data: Short): Connection.Data? = send(data, null)
    override fun send(data: Short, call: Connection.Call?): Connection.Data? {
        val buf = buffer(2).putShort(data)
        return send(buf, call)
    }
    /** Sends a package over the connection */
    override fun send(data: Char): Connection.Data? = send(data, null)
    override fun send(data: Char, call: Connection.Call?): Connection.Data? {
        val buf = buffer(2).putChar(data)
        return send(buf, call)
    }
    /** Sends a package over the connection */
    override fun send(data: Byte): Connection.Data? = send(data, null)
    override fun send(data: Byte, call: Connection.Call?): Connection.Data? = send(listOf(data).toByteArray(), call)
    /** Sends a package over the connection */
    override fun send(data: Boolean): Connection.Data? = send(data, null)
    override fun send(data: Boolean, call: Connection.Call?): Connection.Data? = send(if(data) 1.toByte() else 0.toByte(), call)

    /** Sends a package over the connection */
    override fun send(data: String): Connection.Data? = send(data, Charset.defaultCharset(), null)
    override fun send(data: String, charset: Charset): Connection.Data? = send(data, charset, null)
    override fun send(data: String, call: Connection.Call?): Connection.Data? = send(data, Charset.defaultCharset(), call)
    override fun send(data: String, charset: Charset, call: Connection.Call?): Connection.Data? {
        val buf = data.toByteArray(charset)
        return send(buf, 0, buf.size, call)
    }

    /** Sends the whole backing array of the buffer as a package */
    private fun send(data: ByteBuffer, call: Connection.Call?): Connection.Data? {
        val buf = data.array()
        return send(buf, 0, buf.size, call)
    }

    /** Allocates a buffer of the given size */
    private fun buffer(size: Int) = ByteBuffer.allocate(size)

}
