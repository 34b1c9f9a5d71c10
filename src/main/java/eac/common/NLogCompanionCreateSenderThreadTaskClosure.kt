/*
 * Runs the sender loop. While a connection exists and the status is STATUS_WORKING, it sleeps,
 * pops a queued message and sends it. Type "L" goes out as raw text; any other type is stamped
 * with NLog.uniqueId and sent as JSON, optionally behind a 4-byte length prefix. The loop ends
 * after WAIT_TIME_NEW_MESSAGE of idle time or when the connection or status goes away. It then
 * clears isSenderThreadActive so a new sender can be created.
 */
package eac.common

import java.nio.ByteBuffer
import java.nio.charset.Charset

internal class NLogCompanionCreateSenderThreadTaskClosure : Runnable {

    /**
     * Counts only sleep time since the last send, not time spent sending.
     */
    var waitTimeNewMessageCounter = 0L

    override fun run() {
        val lengthBuffer = ByteBuffer.allocate(4)
        val lengthArray = ByteArray(4)

        while (NLog.connection != null && NLog.workStatus.get() == NLog.STATUS_WORKING) {
            try {
                Tools.sleep(NLog.TIMEOUT_SEND_NEXT_MESSAGE)

                val connect = NLog.connection ?: break

                val msg = NLog.pop()

                if (msg != null) {
                    val message = if (msg.type == "L") {
                        msg.msg
                    } else {
                        msg.id = NLog.uniqueId
                        NLog.toJson(msg)
                    }

                    val data = if (NLog.isSendSizePrefix) {
                        // The prefix is the encoded byte count, not the character count: under
                        // UTF-8, "hi" is sent as 00 00 00 02 68 69.
                        val byteArray = message.toByteArray(charset = Charset.defaultCharset())
                        lengthBuffer.putInt(byteArray.size)
                        // putInt moved the position to 4, so it is rewound before reading and
                        // cleared afterwards for reuse.
                        lengthBuffer.position(0)
                        lengthBuffer.get(lengthArray)
                        lengthBuffer.clear()

                        ByteArray(lengthArray.size + byteArray.size).also {
                            System.arraycopy(lengthArray, 0, it, 0, lengthArray.size)
                            System.arraycopy(byteArray, 0, it, lengthArray.size, it.size - lengthArray.size)
                        }
                    } else {
                        message.toByteArray(charset = Charset.defaultCharset())
                    }

                    connect.send(data)
                    waitTimeNewMessageCounter = 0
                    continue
                }

                waitTimeNewMessageCounter += NLog.TIMEOUT_SEND_NEXT_MESSAGE

                // Stop the sender after a minute without new messages
                if (waitTimeNewMessageCounter < NLog.WAIT_TIME_NEW_MESSAGE) {
                    continue
                }

                break
            } catch (e: Exception) {
                // The error is only printed, and the loop goes on with the next message.
                e.printStackTrace()
            }
        }

        NLog.isSenderThreadActive.set(false)
    }
}
