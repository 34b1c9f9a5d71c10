/*
 * Holds a FIFO queue of bytes that callers fill through the add overloads and then drain bit by
 * bit with poll(size, minSize), most significant bit of each byte first. currentByte and
 * sourceBitIndex keep a partly read byte across poll calls, so consecutive reads continue mid-byte
 * instead of skipping to the next byte.
 */
package eac.common

import java.nio.ByteBuffer
import kotlin.experimental.or

internal class BitBuffer(data: ByteArray? = null) {

    constructor(b: Byte) : this(byteArrayOf(b))

    private val list = mutableListOf<Byte>()
    /**
     * Byte being read, as a sign-extended Int, or null before the first read or once the queue ran
     * dry.
     */
    private var currentByte: Int? = null
    /**
     * Next bit to read within currentByte, 0 to 8; 8 means the byte is spent.
     */
    private var sourceBitIndex = 0

    init {
        data?.let { list.addAll(it.asList()) }
    }

    fun add(data: Int): BitBuffer {
        // ByteBuffer is big-endian by default, so 0x01020304 is queued as 01 02 03 04.
        val bs = ByteArray(4)
        ByteBuffer.allocate(4)
            .putInt(data)
            .flip()
            .get(bs)

        return add(bs)
    }

    fun add(data: Byte): BitBuffer {
        list.add(data)

        return this
    }

    fun add(data: ByteArray): BitBuffer {
        list.addAll(data.asList())

        return this
    }

    // Reads `size` bits, most significant first; the bits are right-aligned in the result,
    // which is zero-padded in front up to `minSize` bytes.
    fun poll(size: Int, minSize: Int = -1): ByteArray {
        val byteSize = 8
        var resultSize = size / byteSize
        val rest = size % byteSize
        var enableBits = byteSize

        // A partial leading byte gets only the leftover bits: size 12 gives resultSize 2, with 4
        // bits in result[0] and 8 in result[1].
        if (rest > 0) {
            enableBits = rest
            resultSize++
        }

        var startIndex = 0

        // For size 12 and minSize 3, startIndex becomes 1, so result[0] stays zero.
        if (resultSize < minSize) {
            startIndex = minSize - resultSize
            resultSize = minSize
        }

        val result = ByteArray(resultSize)
        var sourceByte = currentByte
        var mainIndex = 0

        for (resultIndex in startIndex until resultSize) {
            while (enableBits > 0 && mainIndex < size) {
                if (sourceByte == null || sourceBitIndex == 8) {
                    sourceByte = poll()
                }

                if (sourceByte == null) {
                    // Leaves only the inner loop; the outer loop retries, gets null again, so
                    // unread result bytes stay zero when the queue empties.
                    break
                }

                val resultMask = 1 shl (enableBits - 1)
                val sourceMask = 1 shl (byteSize - 1 - sourceBitIndex)
                // The infix and binds tighter than ==, so this tests one bit of the low byte; the
                // sign-extension bits are never checked.
                val bit = sourceByte and sourceMask == sourceMask

                result[resultIndex] = result[resultIndex] or (if (bit) resultMask else 0 ).toByte()

                enableBits--
                sourceBitIndex++
                mainIndex++
            }

            // Every result byte after the first gets a full 8 bits.
            enableBits = byteSize
        }

        return result
    }

    private fun poll(): Int? {
        // Resetting here means a null return leaves currentByte null, so later polls retry the
        // queue.
        sourceBitIndex = 0
        currentByte = null

        if (list.isEmpty()) {
            return null
        }

        val result = list.first()
        list.removeAt(0)
        currentByte = result.toInt()

        return currentByte
    }
}
