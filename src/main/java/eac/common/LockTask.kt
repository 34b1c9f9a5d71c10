/*
 * Holds the caller inside invoke while the lock flag is set, sleeping between checks; other
 * threads call lock or unlock to change the flag.
 */
package eac.common

import eac.network.Connection
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class LockTask(lock: Boolean, wait: Long = 200) : ITask {
    private val isLocked = AtomicBoolean(lock)
    val isActive = AtomicBoolean()
    val timeout = AtomicLong(wait)

    override fun invoke(connection: Connection) {
        isActive.set(true)

        while (isLocked.get()) {
            // The timeout is reread on each pass, so a change applies from the next sleep.
            Tools.sleep(timeout.get())
        }

        isActive.set(false)
    }

    fun lock() {
        isLocked.set(true)
    }

    fun unlock() {
        isLocked.set(false)
    }
}
