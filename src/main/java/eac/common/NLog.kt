/*
 * Collects log messages from anywhere in the process into one shared queue and sends them as JSON
 * objects to a remote server over TCP or UDP. All state lives in the NLog companion. connect sets
 * the target directly, while start first broadcasts a request over UDP and connects to an answer
 * of the form address:port:protocol:uniqueId through _start. Both paths end in recreateConnection,
 * which builds the connection and starts the sender task. The v/d/i/w/e/log methods only enqueue
 * while isActive is true, the sender drains the queue through pop, and shutdown stops everything
 * and empties the queue under the same lock that push and pop use.
 */
package eac.common

import eac.execute.Executor
import eac.network.Connection
import eac.network.Server.Protocol
import eac.network.Server.Protocol.TCP
import eac.network.Server.Protocol.UDP
import eac.network.TcpReconnect
import eac.network.Udp
import java.io.PrintWriter
import java.io.StringWriter
import java.net.InetAddress
import java.net.URI
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Zero API for logging data on a remote server.
 */

class NLog {
    /**
     * All logging state is static and shared by every caller: one queue, one connection, one
     * status and one set of flags.
     */
    companion object {
        internal const val WAIT_TIME_NEW_MESSAGE: Long = 60 * 1000
        internal const val TIMEOUT_SEND_NEXT_MESSAGE: Long = 25
        internal const val WAIT_TIMEOUT_RESPONSE_LOG_ADDRESS: Long = 5 * 1000
        private const val DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS"
        /**
         * Lifecycle values held in workStatus; isActive treats both LOADING and WORKING as active,
         * so logging calls enqueue while a connect or discovery is still in progress.
         */
        internal const val STATUS_STOPPED = 0
        private const val STATUS_LOADING = 1
        internal const val STATUS_WORKING = 2
        /**
         * Guarded by synchronized(messageQueue) in push, pop and shutdown, since ArrayDeque itself
         * is not synchronized.
         */
        private val messageQueue = ArrayDeque<Message>()
        internal var connection: Connection? = null
        private var executor: Executor? = null
        internal val workStatus = AtomicInteger(STATUS_STOPPED)
        var isSendSizePrefix: Boolean = false
        /**
         * isSendReceiveRotation, isFlushAfterSend, isOnlySend and soTimeout are copied into a
         * connection only when recreateConnection builds it, so they must be set before connect or
         * start to take effect.
         */
        var isSendReceiveRotation: Boolean = false
        /**
         * When true, the e() overloads send the stack trace as a separate TYPE_L message under the
         * default TAG instead of inside the TYPE_E message.
         */
        var isSeparateStackTrace: Boolean = false
        var isFlushAfterSend: Boolean = true
        var isOnlySend: Boolean = false
        var soTimeout: Long = 10
        /**
         * protocol, address and port hold the last connect target; recreateConnection falls back
         * to them when send finds no connection.
         */
        var protocol: Protocol? = null
            private set
        var uniqueId: String? = null
            internal set
        var address: String? = null
            private set
        var port: Int? = null
            private set
        private const val TAG = "NLog"
        internal var callback: ((suc: Boolean) -> Unit)? = null
        /**
         * Discovery socket created by start; _start and shutdown read it into a local and null the
         * field before shutting it down.
         */
        internal var udpConnection: Udp? = null
        private val cancelUdpTimeout: Runnable = NLogCompanionCancelUdpTimeoutClosure
        /**
         * Checked and set by createSenderThread, which does not start another sender task while it
         * is true.
         */
        internal var isSenderThreadActive: AtomicBoolean = AtomicBoolean(false)

        /**
         * The builder and date format are reused by toJson across calls without locking;
         * SimpleDateFormat keeps internal state between format calls.
         */
        private val sb = StringBuilder()
        private val format = SimpleDateFormat(DATE_TIME_FORMAT)
        /**
         * Matches code points 0x00 to 0x1F, the characters that JSON does not allow unescaped
         * inside strings.
         */
        private val controlChars = Regex("[\\u0000-\\u001f]")

        /**
         * @see .start
         */
        @JvmStatic
        @JvmOverloads
        fun connect(
            address: String,
            port: Int,
            uniqueId: String? = null,
            executor: Executor? = null) {
            // Direct TCP connection with no discovery; passing isUserSource true makes a second
            // call throw while a connection is loading or working.
            connect(true, TCP, address, port, uniqueId, executor)
        }

        /**
         * @see .start
         */
        @JvmStatic
        @JvmOverloads
        fun connect(
            protocol: Protocol,
            address: String,
            port: Int,
            uniqueId: String? = null,
            executor: Executor? = null) {
            connect(true, protocol, address, port, uniqueId, executor)
        }

        /**
         * @see .start
         */
        fun connect(config: ConnectConfig) {
            // Rejects an empty host and a negative port, so ConnectConfig's default port of -1,
            // for example from a URI without a port, fails here, while 0 passes.
            if(config.host.isEmpty() || config.port < 0) {
                throw IllegalArgumentException("Wrong address => host: ${config.host}, port: ${config.port}")
            }

            connect(true, config.protocol, config.host, config.port, config.uniqueId, config.executor)
        }

        @JvmStatic
        private fun connect(
            isUserSource: Boolean,
            protocol: Protocol,
            address: String,
            port: Int,
            id: String? = null,
            executor: Executor? = null,
            onFirstConnectState: ((suc: Boolean) -> Unit)? = null) {

            // User calls are also refused during LOADING, but the internal call from _start
            // (isUserSource false) has to pass while discovery has set LOADING; both kinds are
            // refused once WORKING.
            if(workStatus.get() == STATUS_WORKING || (isUserSource && workStatus.get() == STATUS_LOADING)) {
                throw IllegalStateException(Tools.apply("NLog already is active on address {}:{}:{}",
                    NLog.protocol as Any, NLog.address as Any, NLog.port as Any))
            }

            // Stored before connecting, so recreateConnection and later reconnects triggered by
            // send can reuse them.
            NLog.protocol = protocol
            NLog.address = address
            NLog.port = port
            NLog.uniqueId = id
            NLog.executor = executor
            recreateConnection(protocol, address, port, id, onFirstConnectState)
        }

        @JvmStatic
        fun start(port: Int, request: String?, executor: Executor? = null): Boolean {
            return start(port, request, null, executor, NLogCompanionStartClosure)
        }

        /**
         * @param call the first parameter determines whether the operation succeeded (true) or an error (false).
         */
        @JvmStatic
        fun start(port: Int, request: String?, call: ((suc: Boolean) -> Unit)? = null): Boolean {
            return start(port, request, null, call)
        }

        /**
         * @param port this is _Broadcast_ port of _logging_ server.
         * @param call the first parameter determines whether the operation succeeded (true) or an error (false).
         * @param tag filter tag
         * @param executor for synchronization set the same executor object
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int, request: String?, call: ((suc: Boolean) -> Unit)?, tag: String?, executor: Executor? = null): Boolean {
            return start(port, request, tag, executor, call)
        }

        /**
         * @param port this is _Broadcast_ port of _logging_ server.
         * @param call the first parameter determines whether the operation succeeded (true) or an error (false).
         * @param tag filter tag
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int, request: String?, tag: String? = null, call: ((suc: Boolean) -> Unit)? = null): Boolean {
            return start(port, request, tag, null, call)
        }

        /**
         * @param port this is _Broadcast_ port of _logging_ server.
         * @param call the first parameter determines whether the operation succeeded (true) or an error (false).
         * @param executor for synchronization set the same executor object
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int, request: String?, tag: String?, executor: Executor?, call: ((suc: Boolean) -> Unit)? = null): Boolean {
            // On every false return, call is never invoked, so callers must check the return value
            // themselves.
            if(port < 1 || request == null || isActive()) return false
            // waiting for a response and determine the address.
            val address = Tools.inetAddress
            if(address == null) return false
            val broadcast = Tools.getBroadcast(address)

            // With no broadcast address, _start gets no answer: it shuts any old discovery socket
            // and sets STOPPED, then false is returned.
            if(broadcast == null) {
                _start(address)
                return false
            }

            if(executor != null) {
                // Too small an executor throws here instead of returning false.
                if(executor.maxWorkers < 2) throw IllegalStateException("Executor: Need minimum workers = 2")
            }

            // LOADING makes isActive true, so messages logged while the server's reply is awaited
            // are queued by send instead of dropped.
            workStatus.set(STATUS_LOADING)
            NLog.udpConnection = Udp(broadcast, port)
                .setOnConnected(NLogCompanionStartUdpOnConnectedClosure(call, request))
                .setOnReceived(NLogCompanionStartUdpOnReceivedClosure(address, tag, call, executor))


            if(executor != null) udpConnection!!.start(executor)
            else udpConnection!!.start()

            return true
        }

        @Suppress("unused")
        @JvmStatic
        fun start(config: ConnectConfig) {
            // A non-empty host with any positive port connects directly, with the config handed to
            // the fallback closure. For example, host "h" with port -1 and broadcastPort 7000
            // connects straight to h:7000.
            if(config.host.isNotEmpty()) {
                val port = if (config.port > 0) config.port
                else {
                    if (config.broadcastPort > 0) config.broadcastPort
                    else -1
                }
                if (port > 0) {
                    connect(
                        true,
                        config.protocol,
                        config.host,
                        port,
                        config.uniqueId,
                        config.executor,
                        NLogCompanionStartFallbackClosure(config)
                    )
                    return
                }
            }

            // Discovery prefers broadcastPort, then port; when neither is positive the port is -1,
            // and start returns false without calling the callback.
            val port = if(config.broadcastPort > 0) config.broadcastPort
            else if(config.port > 0) config.port else -1

            start(port, config.request, config.uniqueId, config.executor, config.callback)
        }

        /**
         * @param timeout Milliseconds
         */
        @JvmStatic
        @JvmOverloads
        fun shutdown(timeout: Long = 0) {
            // The sender goes on sending the queue meanwhile
            if(timeout > 0) Tools.sleep(timeout)
            // Teardown runs inside the queue lock so push and pop cannot interleave with it;
            // status becomes STOPPED first, so logging calls that check isActive afterwards return
            // early.
            synchronized(messageQueue) {
                workStatus.set(STATUS_STOPPED)

                val udp = udpConnection
                if(udp != null) {
                    udpConnection = null
                    udp.shutdown()
                }

                // Identity fields are cleared only when a connection existed; protocol is kept
                // either way.
                if(connection != null) {
                    connection!!.shutdown()
                    connection = null
                    uniqueId = null
                    port = null
                    address = null
                }

                // Messages not yet sent are discarded; the optional sleep above is the only time
                // the sender gets to drain them.
                messageQueue.clear()
            }
        }

        @JvmStatic
        @JvmOverloads
        fun v(message: String?,
              tag: String? = null,
              owner: String? = null) {
            // Nothing is built or queued when the message is null or logging is inactive, so these
            // calls do nothing before start or after shutdown.
            if(message == null || !isActive()) return
            send(Message(Message.TYPE_V, message, tag ?: TAG, owner))
        }

        @JvmStatic
        @JvmOverloads
        fun d(message: String?,
              tag: String? = null,
              owner: String? = null) {
            if(message == null || !isActive()) return
            send(Message(Message.TYPE_D, message, tag ?: TAG, owner))
        }

        @JvmStatic
        @JvmOverloads
        fun i(message: String?,
              tag: String? = null,
              owner: String? = null) {
            if(message == null || !isActive()) return
            send(Message(Message.TYPE_I, message, tag ?: TAG, owner))
        }

        @JvmStatic
        @JvmOverloads
        fun w(message: String?,
              tag: String? = null,
              owner: String? = null) {
            if(message == null || !isActive()) return
            send(Message(Message.TYPE_W, message, tag ?: TAG, owner))
        }

        @JvmStatic
        @JvmOverloads
        fun e(message: String?,
              tag: String? = null,
              owner: String? = null) {
            if(message == null || !isActive()) return
            send(Message(Message.TYPE_E, message, tag ?: TAG, owner))
        }

        @JvmStatic
        @JvmOverloads
        fun e(throwable: Throwable?,
              tag: String? = null,
              owner: String? = null) {
            if (throwable == null || !isActive()) return

            val writer = StringWriter()
            val printWriter = PrintWriter(writer)
            throwable.printStackTrace(printWriter)
            printWriter.flush()
            // In separate mode the trace goes out as TYPE_L under the default TAG, so the given
            // tag and owner are not attached to it.
            if (isSeparateStackTrace) {
                send(Message(Message.TYPE_L, writer.toString(), TAG))
            } else {
                send(Message(Message.TYPE_E, writer.toString(), tag ?: TAG, owner))
            }
        }

        @JvmStatic
        @JvmOverloads
        fun e(message: String?,
              throwable: Throwable?,
              tag: String? = null,
              owner: String? = null) {
            // The throwable is required; a message with a null throwable is dropped rather than
            // logged alone.
            if (throwable == null || !isActive()) return

            val writer = StringWriter()
            val printWriter = PrintWriter(writer)
            if (message != null) {
                printWriter.println(message)
            }
            throwable.printStackTrace(printWriter)
            printWriter.flush()
            // Separate mode sends the message as TYPE_E first, then the trace as TYPE_L; the trace
            // text also starts with the message, because the message was printed into the writer
            // above.
            if (isSeparateStackTrace) {
                if (message != null) {
                    send(Message(Message.TYPE_E, message, tag ?: TAG, owner))
                }
                send(Message(Message.TYPE_L, writer.toString(), TAG))
            } else {
                send(Message(Message.TYPE_E, writer.toString(), tag ?: TAG, owner))
            }
        }

        @JvmStatic
        fun log(message: String?): String? {
            if (message != null && isActive()) {
                send(Message(Message.TYPE_L, message, TAG))
            }
            return message
        }

        @JvmStatic
        fun log(message: String?, vararg args: Any): String? {
            // The formatted string is returned even when logging is inactive and nothing is sent.
            val msg = Tools.apply(message, args.asList())
            if (msg != null && isActive()) {
                send(Message(Message.TYPE_L, msg, TAG))
            }
            return msg
        }

        @JvmStatic
        fun isActive(): Boolean {
            return workStatus.get() != STATUS_STOPPED
        }

        /**
         * Does nothing without a connection or while the flag says a sender is running; otherwise
         * the task goes to the configured executor, or to a new thread if none is set.
         */
        internal fun createSenderThread(){
            if(connection == null || isSenderThreadActive.get()) return

            isSenderThreadActive.set(true)
            val task = NLogCompanionCreateSenderThreadTaskClosure()
            if(executor != null) executor!!.execute(task)
            else Thread(task).start()
        }

        /**
         * Builds one flat JSON object with fields in the order type, msg, tag, optional id and
         * owner, then date; type is inserted as is. For example, text a"b with tag NLog yields
         * {"type":"I","msg":"a\"b","tag":"NLog","date":"..."}.
         */
        internal fun toJson(msg: Message): String {
            val json = sb
            // The shared builder is cleared first; toString returns a new String, so later calls
            // do not alter earlier results.
            json.setLength(0)
            json.append('{')
            json.append("\"type\":\"${msg.type}\"")
            json.append(',').append("\"msg\":\"${jsonShield(msg.msg)}\"")
            json.append(',').append("\"tag\":\"${jsonShield(msg.tag)}\"")
            if(msg.id != null) json.append(',').append("\"id\":\"${jsonShield(msg.id!!)}\"")
            if(msg.owner != null) json.append(',').append("\"owner\":\"${jsonShield(msg.owner!!)}\"")
            json.append(',').append("\"date\":\"${format.format(msg.date)}\"")
            json.append('}')

            return json.toString()
        }

        private fun jsonShield(value: String): String {
            return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n","\\n").replace("\t", "\\t")
                .replace(controlChars) { "\\u%04x".format(it.value[0].code) }
        }

        private fun send(msg: Message) {
            // With no connection and no connect or discovery in progress, a reconnect to the
            // stored target is attempted and this message itself is not queued. Otherwise the
            // message is queued, including during LOADING while no connection exists yet.
            if (connection == null && workStatus.get() != STATUS_LOADING) recreateConnection()
            else push(msg)
        }

        private fun recreateConnection(
            _protocol: Protocol? = null,
            _address: String? = null,
            _port: Int? = null,
            _id: String? = null,
            _onFirstConnectState: ((suc: Boolean) -> Unit)? = null) {

            // Each argument falls back to the value stored by connect, so send can call this with
            // no arguments.
            @Suppress("NAME_SHADOWING")
            val protocol = _protocol ?: protocol
            @Suppress("NAME_SHADOWING")
            val address = _address ?: address
            @Suppress("NAME_SHADOWING")
            val port = _port ?: port
            @Suppress("NAME_SHADOWING")
            val id = _id ?: uniqueId

            // Without a complete target nothing changes, and status is left as it was.
            if (protocol == null || address == null || address.isEmpty() || port == null) return

            // Status becomes LOADING before the old connection is shut down, so concurrent send
            // calls queue their messages instead of starting another reconnect.
            workStatus.set(STATUS_LOADING)
            connection?.shutdown()
            uniqueId = id

            val isFirstConnected = AtomicBoolean(false)
            // Any protocol other than TCP gets a Udp connection.
            val receiver = if(protocol == TCP) TcpReconnect(address, port)
            else Udp(address, port)

            receiver.setSendReceiveRotation<Connection>(isSendReceiveRotation)
            receiver.setFlushAfterSend<Connection>(isFlushAfterSend)
            receiver.setOnlySend<Connection>(isOnlySend)
            receiver.setSoTimeout<Connection>(soTimeout)
            receiver.setOnError(NLogCompanionRecreateConnectionOnErrorClosure)
            receiver.setOnConnected(NLogCompanionRecreateConnectionOnConnectedClosure(isFirstConnected, _onFirstConnectState))
            // Reconnect attempts are reported only when a first-connect callback was given; the
            // same isFirstConnected flag is handed to both the onConnected and the onTryReconnect
            // handler.
            if(_onFirstConnectState != null) receiver.setOnTryReconnect(NLogCompanionRecreateConnectionOnTryReconnectClosure(
                _onFirstConnectState, isFirstConnected))

            // Assigned before start because createSenderThread returns early while connection is
            // null.
            connection = receiver
            try {
                if (executor != null) receiver.start(executor!!)
                else receiver.start()
                createSenderThread()
            }
            catch (e: Exception) {
                e.printStackTrace()
                connection = null
            }
        }

        private fun push(message: Message){
            synchronized(messageQueue){
                messageQueue.addLast(message)
                // Called under the lock on every push, so a sender is started if none is running.
                createSenderThread()
            }
        }

        internal fun pop(): Message? {
            // Returns null when the queue is empty.
            synchronized(messageQueue){ return messageQueue.pollFirst() }
        }

        /**
         * @param res the format is expected to be: `address:port:protocol:uniqueId`.
         */
        internal fun _start(
            netAddress: InetAddress,
            res: String? = null,
            userUniqueId: String? = null,
            call: ((suc: Boolean) -> Unit)? = null,
            executor: Executor? = null) {

            // The discovery socket is shut down whether or not an answer arrived.
            val udp = udpConnection
            if(udp != null) {
                udpConnection = null
                udp.shutdown()
            }

            if(res == null) {
                workStatus.set(STATUS_STOPPED)
                if (call != null) call(false)
                return
            }

            val split = res.split(":")
            val size = split.size
            val address = split[0]
            val port = if(size > 1) try {
                split[1].toInt()
            }
            catch (e: Exception) {
                0
            }
            else 0
            if(port < 1) {
                workStatus.set(STATUS_STOPPED)
                if (call != null) call(false)
                return
            }

            // A protocol name that matches no enum constant makes valueOf throw
            // IllegalArgumentException before connect or call run.
            val protocol = if(size > 2) Protocol.valueOf(split[2].uppercase())
            else Protocol.UDP

            val id = userUniqueId ?: if(size > 3) split[3]
            else netAddress.hostAddress ?: ""

            // isUserSource false lets this pass while status is still LOADING from start;
            // call(true) runs as soon as connect returns, independently of the connection's
            // onConnected handler.
            connect(false, protocol, address, port, id, executor)
            if (call != null) call(true)
        }

        internal fun startTimeout() {
            // Each call runs cancelUdpTimeout on a new thread.
            Thread(cancelUdpTimeout).start()
        }

    }

    @Suppress("unused")
    class ConnectConfig {
        var host: String = ""
            private set
        var port: Int = -1
            private set
        var broadcastPort: Int = -1
            private set
        var protocol: Protocol = TCP
            private set
        var uniqueId: String? = null
            private set
        var executor: Executor? = null
            private set
        var request: String? = null
            private set
        var callback: ((suc: Boolean) -> Unit)? = null
            private set

        /**
         * The raw string given to the constructor; host, port and protocol are derived from it.
         */
        private val address: String

        fun setBroadcastPort(broadcastPort: Int): ConnectConfig {
            this.broadcastPort = broadcastPort
            return this
        }

        fun setProtocol(protocol: Protocol): ConnectConfig {
            this.protocol = protocol
            return this
        }

        fun setUniqueId(uniqueId: String?): ConnectConfig {
            this.uniqueId = uniqueId
            return this
        }

        fun setExecutor(executor: Executor?): ConnectConfig {
            this.executor = executor
            return this
        }

        fun setRequest(request: String?): ConnectConfig {
            this.request = request
            return this
        }

        fun setCallback(callback: ((suc: Boolean) -> Unit)?): ConnectConfig {
            this.callback = callback
            return this
        }

        /**
         * An empty address parses to a URI without a host, so host stays empty, port stays -1 and
         * protocol is TCP.
         */
        constructor() : this("")

        constructor(address: String?) {
            this.address = address ?: ""
            val uri: URI = try {
                URI.create(this.address)
            }
            catch (e: Exception) {
                e.printStackTrace()
                return
            }
            host = uri.host ?: ""
            port = uri.port
            val protocol = uri.scheme ?: "tcp"
            this.protocol = when(protocol.lowercase()) {
                "udp" -> UDP
                else -> TCP
            }
        }

        constructor(host: String, port: Int) {
            this.host = host
            this.port = port
            address = ""
        }
    }

    /**
     * One queued log entry. date is taken when the Message is constructed, so a message sent later
     * keeps the time it was logged; the logging methods here never set id.
     */
    data class Message(
        val type: String,
        val msg: String,
        /** Filter tag */
        var tag: String,
        /** Packet sender */
        var owner: String? = null,
        var id: String? = null,
        val date: Date = Date(),
    ) {
        companion object {
            /**
             * Level letters for the v, d, i, w and e methods; L marks log() output and separated
             * stack traces.
             */
            const val TYPE_V = "V"
            const val TYPE_D = "D"
            const val TYPE_I = "I"
            const val TYPE_W = "W"
            const val TYPE_E = "E"
            const val TYPE_L = "L"
        }

    }
}
