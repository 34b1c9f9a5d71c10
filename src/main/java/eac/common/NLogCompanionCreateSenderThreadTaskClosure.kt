package eac.common

import java.nio.ByteBuffer
import java.nio.charset.Charset

internal class NLogCompanionCreateSenderThreadTaskClosure : Runnable {

    var waitTimeNewMessageCounter = 0L

    override fun run() {
        val lengthBuffer = ByteBuffer.allocate(4)
        val lengthArray = ByteArray(4)

        while (NLog.connection != null && NLog.workStatus.get() == 2) {
            try {
                Tools.sleep(25)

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
                        val byteArray = message.toByteArray(charset = Charset.defaultCharset())
                        lengthBuffer.putInt(byteArray.size)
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

                waitTimeNewMessageCounter += 25

                // Stop the sender after a minute without new messages
                if (waitTimeNewMessageCounter < 60000) {
                    continue
                }

                break
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        NLog.isSenderThreadActive.set(false)
    }
}
