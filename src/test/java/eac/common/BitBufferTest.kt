/*
 * Checks that adding an Int and polling 32 bits gives its four bytes, most significant first.
 */
package eac.common

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Test

class BitBufferTest {
    @Test
    fun intIsAddedAsItsFourBytes() {
        assertArrayEquals(byteArrayOf(1, 2, 0xA3.toByte(), 0xF4.toByte()), BitBuffer().add(0x0102A3F4).poll(32))
    }
}
