/*
 * Default prepare step that returns the given array itself, unchanged.
 */
package eac.network

internal object ConnectionDefaultOnPrepareClosure : (ByteArray)->ByteArray  {
    override fun invoke(b: ByteArray): ByteArray {
        return b
    }
}
