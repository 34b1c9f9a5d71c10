/*
 * Declares the send calls of a connection for byte arrays, each primitive type and strings. Each
 * returns a Connection.Data or null; what that Data holds, how a value is encoded and when null
 * comes back are set by the implementing class.
 */
package eac.network

import java.nio.charset.Charset

/**
 * Sends data over a connection
 */
interface ISender {
    /**
     * The overloads come in pairs, one without and one with a nullable Connection.Call; byte sends
     * narrow from an offset and length, to a length, to the whole array, and a string may name its
     * Charset.
     */
    fun send(data: ByteArray, offset: Int, length: Int): Connection.Data?
    fun send(data: ByteArray, offset: Int, length: Int, call: Connection.Call?): Connection.Data?
    fun send(data: ByteArray, length: Int): Connection.Data?
    fun send(data: ByteArray, length: Int, call: Connection.Call?): Connection.Data?
    fun send(data: ByteArray): Connection.Data?
    fun send(data: ByteArray, call: Connection.Call?): Connection.Data?
    fun send(data: Long): Connection.Data?
    fun send(data: Long, call: Connection.Call?): Connection.Data?
    fun send(data: Double): Connection.Data?
    fun send(data: Double, call: Connection.Call?): Connection.Data?
    fun send(data: Int): Connection.Data?
    fun send(data: Int, call: Connection.Call?): Connection.Data?
    fun send(data: Float): Connection.Data?
    fun send(data: Float, call: Connection.Call?): Connection.Data?
    fun send(data: Short): Connection.Data?
    fun send(data: Short, call: Connection.Call?): Connection.Data?
    fun send(data: Char): Connection.Data?
    fun send(data: Char, call: Connection.Call?): Connection.Data?
    fun send(data: Byte): Connection.Data?
    fun send(data: Byte, call: Connection.Call?): Connection.Data?
    fun send(data: Boolean): Connection.Data?
    fun send(data: Boolean, call: Connection.Call?): Connection.Data?
    fun send(data: String): Connection.Data?
    fun send(data: String, charset: Charset): Connection.Data?
    fun send(data: String, call: Connection.Call?): Connection.Data?
    fun send(data: String, charset: Charset, call: Connection.Call?): Connection.Data?
}
