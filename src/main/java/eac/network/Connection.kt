package eac.network

import eac.common.ITask
import eac.common.Tools
import eac.execute.Executor
import eac.execute.Task
import eac.network.Server.Protocol

import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Класс определяется для [Server] и как результат соединения с сервером. Если все же есть потребность в подключении
 * к серверу, то нужно воспользоваться соответствующим потомком. Представляет собой класс в виде потока [Thread] с
 * отправкой и приемом данных.
 *  
 * @property host Хост сервера
 * @property port Порт сервера
 * @property server Ссылка на [Server] если данное соединение является таким соединением
 */
abstract class Connection @JvmOverloads constructor(val host: String, val port: Int, val server: Server? = null) :
    Thread("$host:$port"), ISender, ICallbackExecutor {
    // Очередь данных на отправку
    private val dataQueue = ArrayDeque<Data>()

    // Очередь выполнения задач
    private val taskQueue = ArrayDeque<ITask>()

    // Переданные события-обработчики
    internal var onConnectingEvent: IEvent<Connection>? = null          // Событие попытки соединения
    internal var onTryReconnectEvent: ITryReconnect<Connection>? = null // Событие попытки перезапустить соединение
    internal var onConnectedEvent: IEvent<Connection>? = null           // Событие успешно установленного соединения
    internal var onDisconnectedEvent: IEvent<Connection>? = null        // Событие разрыва соединения
    internal var onReceivedEvent: IReceived<Connection>? = null         // Событие получения данных
    internal var onErrorEvent: IError<Connection>? = null               // Событие ошибки в работе соединения
    internal var onSendingEvent: IEvent<Data>? = null                   // Событие начала отправки данных
    internal var onSuccessEvent: IEvent<Data>? = null                   // Событие успешной отправки данных
    internal var onChangeStatusEvent: IEvent<Int>? = null               // Событие изменения статуса соединения

    // Событие попытки соединения
    internal var defaultOnConnecting: (Connection) -> Unit = ConnectionDefaultOnConnectingClosure(this)
    // Событие попытки перезапустить соединение
    internal var defaultOnTryReconnect: (Connection, Int) -> Boolean = ConnectionDefaultOnTryReconnectClosure(this)
    // Событие успешного соединения
    internal var defaultOnConnected: (Connection) -> Unit = ConnectionDefaultOnConnectedClosure(this)
    // Событие разрыва соединения
    internal var defaultOnDisconnected: (Connection) -> Unit = ConnectionDefaultOnDisconnectedClosure(this)
    // Событие получения данных
    internal var defaultOnReceived: (Connection, ByteArray) -> Unit = ConnectionDefaultOnReceivedClosure(this)
    // Событие подготовки данных к отправке
    internal var defaultOnPrepare: (ByteArray) -> ByteArray? = ConnectionDefaultOnPrepareClosure
    // Событие ошибки
    internal var defaultOnError: (Connection, Throwable) -> Boolean = ConnectionDefaultOnErrorClosure(this)
    // Событие отправки данных
    internal var defaultOnSending: (Data) -> Unit = ConnectionDefaultOnSendingClosure(this)
    // Событие успешной отправки данных
    internal var defaultOnSuccess: (Data) -> Unit = ConnectionDefaultOnSuccessClosure(this)
    // Событие изменения статуса соединения
    internal var defaultOnChangeStatus: (Int) -> Unit = ConnectionDefaultOnChangeStatusClosure(this)

    // Событие попытки соединения
    var onConnecting: (Connection) -> Unit = defaultOnConnecting
        /**
         * Handlers are public to read but can only be replaced through the set methods, which add
         * error reporting and executor wrapping.
         */
        internal set
    // Событие попытки перезапустить соединение
    var onTryReconnect: (Connection, Int) -> Boolean = defaultOnTryReconnect
        internal set
    // Событие успешного соединения
    var onConnected: (Connection) -> Unit = defaultOnConnected
        internal set
    // Событие разрыва соединения
    var onDisconnected: (Connection) -> Unit = defaultOnDisconnected
        internal set
    // Событие получения данных
    var onReceived: (Connection, ByteArray) -> Unit = defaultOnReceived
        internal set
    // Событие ошибки
    var onError: (Connection, Throwable) -> Boolean = defaultOnError
        internal set
    // Событие отправки данных
    var onSending: (Data) -> Unit = defaultOnSending
        internal set
    // Событие успешной отправки данных
    var onSuccess: (Data) -> Unit = defaultOnSuccess
        internal set
    // Событие изменения статуса соединения
    var onChangeStatus: (Int) -> Unit = defaultOnChangeStatus
        internal set
    // Событие подготовки данных к отправке
    internal var onPrepare: (ByteArray) -> ByteArray? = defaultOnPrepare

    /**
     * Экзекьютор для исполнения определенных обработчиков событий
     */
    override var callExecutor: Executor? = null
    /**
     * Объект, привязанный к данному соединению
     */
    var linkedObject: Any? = null
        internal set

    /**
     * Режим чередования отправки и приема
     */
    @Volatile var isSendReceiveRotation = false
        internal set
    /**
     * Следует ли сбрасывать буфер после каждой успешной отправки данных
     */
    @Volatile var isFlushAfterSend = true
        internal set
    /**
     * Таймаут соединения и опроса в милисекундах.
     */
    @Volatile var soTimeout = 100L
        internal set
    /**
     * Только отправлять данные
     */
    @Volatile var isOnlySend = false
        internal set
    /**
     * Размер буфера отправки
     */
    @Volatile var sendBufferSize = 0
        internal set
    /**
     * Размер буфера приема
     */
    @Volatile var receiveBufferSize = 0
        internal set

    /**
     * Количество отправленных байт
     */
    var sendCounter = 0L
        protected set
    /**
     * Количество полученных байт
     */
    var receiveCounter = 0L
        protected set
    /**
     * Адрес к которому производится соединение
     */
    var address: InetAddress? = null
        protected set
    /**
     * Время в милисекундах, когда последний раз принимались данные
     */
    var lastTimeReceive = System.currentTimeMillis()
        /**
         * Starts at construction time, so idle time is measured from creation until the first data
         * arrives.
         */
        private set
    // Находится ли соединение в режиме ожидания и обработки данных
    protected var processing = AtomicBoolean(true)
    // Экзекьютор, который был запущен для исполнения данного соединения
    protected var executor: Executor? = null

    // Текущий статус подключения
    private val connectionStatus = AtomicInteger()
    // Текущий статус подключения
    var status: Int
        get() = connectionStatus.get()
        /**
         * The value is stored before the handler fires, so the handler sees the new status through
         * status. The handler runs on the thread that set the status, and it fires even when the
         * value has not changed.
         */
        protected set(value) {
            connectionStatus.set(value)
            onChangeStatus(value)
        }

    // Вставленная задача
    @Volatile private var insertedTask: ((Connection) -> Unit)? = null
    // Было ли соединение запущено на исполнение
    private val isExecuting = AtomicBoolean(false)

    /**
     * Создание соединения по IP сервера
     * @param address IP сервера
     * @param port Порт сервера
     * @param server Ссылка на [Server] если данное соединение является таким соединением
     */
    @JvmOverloads
    constructor(address: InetAddress, port: Int, server: Server? = null) : this(address.hostAddress, port, server) {
        // The primary constructor has already run with the textual IP as host, so the thread name
        // is "ip:port". The resolved address is kept so it need not be looked up again.
        this.address = address
    }

    /**
     * Тип соединения
     */
    abstract val type: Int

    /**
     * Закрытие соединения
     */
    abstract fun close()

    /**
     * Принудительное закрытие соединения. В случае если соединение не отвечает, этот метод закроет соединение.
     */
    abstract fun shutdown()

    /**
     * Отключение соединения
     */
    internal abstract fun disconnect()

    /**
     * Получение очередного сообщения на отправку
     * @return Полученные данные
     */
    protected fun pollData(): Data? = synchronized(dataQueue) { dataQueue.pollFirst() }

    /**
     * Добавление данных в очередь на отправку
     * @param data Обрабатываемые данные
     */
    protected fun pushData(data: Data) {
        // The queue has no size limit. If sending stalls, queued data keeps growing.
        synchronized(dataQueue) { dataQueue.addLast(data) }
    }

    /**
     * Вытаскивание очередной задачи
     * @return Полученная задача
     */
    protected fun pollTask(): ITask? = synchronized(taskQueue) { taskQueue.poll() }

    /**
     * Исполнение полученных задач
     */
    protected fun executeAllTasks() {
        // Drains the queue until it is empty. Tasks added while draining run in the same pass.
        while (true) {
            val task = pollTask() ?: break
            // A failing task is printed and skipped. It does not stop the tasks after it and does
            // not reach onError.
            val e = Tools.tryCatch { task(this) }
            e?.printStackTrace()
        }
    }

    /**
     * Добавление новой задачи в очередь на исполнение
     * @param task Выполняемая задача
     */
    fun <T: Connection> execute(task: ITask): T {
        // The task is queued even when the connection is not running. It waits until something
        // calls executeAllTasks.
        synchronized(taskQueue) {
            taskQueue.add(task)
        }
        // The cast to T is unchecked. A wrong T fails where the caller uses the result, not here.
        return this as T
    }

    /**
     * Обработка запланированной задачи
     */
    protected fun callInsertedTask() {
        // The task runs on the thread that calls this method. The finally block clears the slot
        // even if the task throws, which ends the wait loop in execute. The exception then
        // propagates on this thread, not to the caller of execute.
        insertedTask?.let {
            try { it(this) } finally { insertedTask = null }
        }
    }

    /**
     * Вставляет в поток соединения переданную задачу и дожидается завершения ее выполнения
     * @param call Выполняемая задача
     * @throws IllegalStateException Если соединение не запущено
     */
    @Deprecated("Метод устарел и должен быть удален")
    @Synchronized @Throws(IllegalStateException::class, Throwable::class)
    fun execute(call: (Connection) -> Unit) {
        // A task given to a connection that is not running would never be picked up, so it is
        // refused here.
        if (!isRunning()) throw IllegalStateException("Connection is stopped")
        // Один раз может выполниться только одна задача одновременно
        if (insertedTask != null) throw IllegalStateException("The old task is not completed yet")
        // Задаем задачу и ожидаем ея завершения
        insertedTask = call
        // Polls every 100 ms. It returns once the task has finished or the connection has stopped,
        // so returning does not prove the task ran.
        while (isRunning() && insertedTask != null) Tools.sleep(100)
    }

    /**
     * Получение очередного пакета данных
     * @param buffer Полученные данные
     * @param length Длина полученных данных
     * @throws DisconnectionException Если соединение закрылось
     */
    @Throws(DisconnectionException::class)
    fun onReceived(buffer: ByteArray, length: Int) {
        // A read length of 0 or -1 means the peer closed, so any length below 1 ends the
        // connection instead of reaching the handler.
        if (length < 1) throw DisconnectionException()
        // The array is copied only when the read filled part of the buffer. When the read filled
        // it exactly, the handler receives the caller's own array, not a copy. Example: an 8-byte
        // buffer with length 5 yields a new 5-byte array.
        val data = if (length == buffer.size) buffer else {
            val tmp = ByteArray(length)
            System.arraycopy(buffer, 0, tmp, 0, length)
            tmp
        }
        // Counts only the trimmed bytes, so with length 5 the counter grows by 5 whatever the
        // buffer size.
        receiveCounter += data.size
        // The receive time is stamped before the handler runs, so a slow handler does not make the
        // connection look idle.
        lastTimeReceive = System.currentTimeMillis()
        // This resolves to the two-argument handler property, not to this method, because the
        // argument types differ.
        onReceived(this, data)
    }

    /**
     * Установка обработчика события начала попытки соединения
     * @param l Обработчик события попытки соединения
     */
    fun <T: Connection> setOnConnecting(l: ((T) -> Unit)?): T {
        // The executor is read once, when the handler is set. Setting callExecutor later does not
        // re-wrap handlers already set, so the executor must be set first.
        val exe = callExecutor
        when {
            // null restores the default handler rather than leaving no handler.
            l == null -> onConnecting = defaultOnConnecting
            // Without an executor, the handler runs on the connection thread. An exception goes to
            // onError, whose result is ignored here.
            exe == null -> onConnecting = {
                try {
                    l(it as T)
                } catch (e: Throwable) {
                    onError(it, e)
                } }
            else -> onConnecting = ConnectionSetOnConnectingExecutorClosure(this, exe, l as (Connection) -> Unit)
        }
        return this as T
    }

    /**
     * Установка обработчика события начала попытки соединения
     * @param l Обработчик события попытки соединения
     */
    fun <T: Connection> setOnConnecting(l: IEvent<T>?): T {
        // The interface-style handler is kept in its own field. Setting it does not replace or
        // clear the lambda handler, and the reverse also holds.
        onConnectingEvent = l as IEvent<Connection>?
        return this as T
    }

    /**
     * Установка обработчика события, вызываемое до попытки повторного соединения
     * @param l Обработчик события попытки перезаущска соединения
     * @receiver Первый параметр - само соединение. Второй - количество попыток на данный момент. Результат:
     * *true* - попытаться, *false* - соединение пытаться не должно
     */
    fun <T: Connection> setOnTryReconnect(l: ((T, Int) -> Boolean)?): T {
        // This handler ignores callExecutor and always runs on the thread that asks whether to
        // reconnect.
        when {
            l == null -> onTryReconnect = defaultOnTryReconnect
            else -> onTryReconnect = { it, counter ->
                try {
                    l(it as T, counter)
                } catch (e: Throwable) {
                    // If the handler throws, onError's result becomes the answer. A true from
                    // onError therefore means "try to reconnect".
                    onError(it, e)
                } }
        }
        return this as T
    }

    /**
     * Установка обработчика события, вызываемое до попытки повторного соединения
     * @param l Обработчик события попытки перезаущска соединения
     * @receiver Первый параметр - само соединение. Второй - количество попыток на данный момент. Результат:
     * *true* - попытаться, *false* - соединение пытаться не должно
     */
    fun <T: Connection> setOnTryReconnect(l: ITryReconnect<T>?): T {
        onTryReconnectEvent = l as ITryReconnect<Connection>?
        return this as T
    }

    /**
     * Установка обработчика события, вызываемое после соединения
     * @param l Обработчик события успешного установления соединения
     * @receiver Входной параметр указывает на текущее соеднинение (ссылка из сервера или для клиента данное поле)
     */
    fun <T: Connection> setOnConnected(l: ((T) -> Unit)?): T {
        val exe = callExecutor
        when {
            l == null -> onConnected = defaultOnConnected
            exe == null -> onConnected = {
                try {
                    l(it as T)
                } catch (e: Throwable) {
                    onError(it, e)
                } }
            else -> onConnected = ConnectionSetOnConnectedExecutorClosure(this, exe, l as (Connection) -> Unit)
        }
        return this as T
    }

    /**
     * Установка обработчика события, вызываемое после соединения
     * @param l Обработчик события успешного установления соединения
     * @receiver Входной параметр указывает на текущее соеднинение (ссылка из сервера или для клиента данное поле)
     */
    fun <T: Connection> setOnConnected(l: IEvent<T>?): T {
        onConnectedEvent = l as IEvent<Connection>?
        return this as T
    }

    /**
     * Установка обработчика события, ожидаемое в случае разрыва соединения
     * @receiver Входной параметр указывает на текущее соеднинение (ссылка из сервера или для клиента данное поле)
     */
    fun <T: Connection> setOnDisconnected(l: ((T) -> Unit)?): T {
        val exe = callExecutor
        when {
            l == null -> onDisconnected = defaultOnDisconnected
            exe == null -> onDisconnected = {
                try {
                    // In this branch the server is told about the disconnect before the user
                    // handler runs. If the server call throws, the user handler is skipped and
                    // onError receives the exception.
                    server?.onDisconnected(it)
                    l(it as T)
                } catch (e: Throwable) {
                    onError(it, e)
                } }
            else -> onDisconnected = ConnectionSetOnDisconnectedExecutorClosure(this, exe, l as (Connection) -> Unit)
        }
        return this as T
    }

    /**
     * Установка обработчика события, ожидаемое в случае разрыва соединения
     * @receiver Входной параметр указывает на текущее соеднинение (ссылка из сервера или для клиента данное поле)
     */
    fun <T: Connection> setOnDisconnected(l: IEvent<T>?): T {
        onDisconnectedEvent = l as IEvent<Connection>?
        return this as T
    }

    /**
     * Событие вызывается динамически при отправке данных. Позволяет преобразовать наборы байтов и добавить
     * дополнительную логику
     * @param l Обработчик события подготовки данных к отправке
     * @receiver Принимается массив байтов отправляемых данных. Результатом данного блока будет возврат массива байтов,
     * который будет фактически отправлен. Если произошла ошибка, то вызывается [onError] и данные не отправляются
     */
    internal fun setOnPrepare(l: ((ByteArray) -> ByteArray?)?): Connection {
        // If the prepare handler throws, onError is told and null is returned. send then queues
        // nothing and returns null.
        when {
            l == null -> onPrepare = defaultOnPrepare
            else -> onPrepare = {
                try {
                    l(it)
                } catch (e: Throwable) {
                    onError(this, e)
                    null
                } }
        }
        return this
    }

    /**
     * Событие, вызываемое в случае получения данных
     * @param l Обработчик события получения данных
     */
    fun <T: Connection> setOnReceived(l: ((T, ByteArray) -> Unit)?): T {
        val exe = callExecutor
        when {
            l == null -> onReceived = defaultOnReceived
            exe == null -> onReceived = { connection, data ->
                try {
                    l(connection as T, data)
                } catch (e: Throwable) {
                    onError(connection, e)
                } }
            else -> onReceived = ConnectionSetOnReceivedExecutorClosure(this, exe, l as (Connection, ByteArray) -> Unit)
        }
        return this as T
    }

    /**
     * Событие, вызываемое в случае получения данных
     * @param l Обработчик события получения данных
     */
    fun <T: Connection> setOnReceived(l: IReceived<T>?): T {
        onReceivedEvent = l as IReceived<Connection>?
        return this as T
    }

    /**
     * Событие, вызываемое в случае, когда происходит ошибка в работе соединения, с указанием на то, что соединение
     * следует разорвать
     * @param l Обработчик события ошибки
     * @receiver Первый параметр — ссылка на текущее соединение. Второй —ошибка, вызвавшее данное исключение.
     * Результат *true*, если требуется разорвать соединение
     */
    fun <T: Connection> setOnError(l: ((T, Throwable) -> Boolean)?): T {
        val exe = callExecutor
        // Unlike the other setters, the error handler is not wrapped here in a try that reports to
        // onError. Calling onError from that wrapper could recurse.
        onError = when {
            l == null -> defaultOnError
            exe == null -> ConnectionSetOnErrorClosure(l as (Connection, Throwable) -> Boolean)
            else -> ConnectionSetOnErrorExecutorClosure(exe, l as (Connection, Throwable) -> Boolean)
        }
        return this as T
    }

    /**
     * Событие, вызываемое в случае, когда происходит ошибка в работе соединения, с указанием на то, что соединение
     * следует разорвать
     * @param l Обработчик события ошибки
     * @receiver Первый параметр — ссылка на текущее соединение. Второй —ошибка, вызвавшее данное исключение.
     * Результат *true*, если требуется разорвать соединение
     */
    fun <T: Connection> setOnError(l: IError<T>?): T {
        onErrorEvent = l as IError<Connection>?
        return this as T
    }

    /**
     * Событие, вызываемое перед началом фактической отправки данных
     * @param l Обработчик события начала отправки данных
     * @receiver Входной параметр указывает на отправляемые *данные*
     */
    fun <T: Connection> setOnSending(l: ((Data) -> Unit)?): T {
        // The Data passed here carries its own Call. The Call callbacks are separate from this
        // connection-wide handler.
        val exe = callExecutor
        onSending = when {
            l == null -> defaultOnSending
            exe == null -> ConnectionSetOnSendingClosure(l)
            else -> ConnectionSetOnSendingExecutorClosure(exe, l)
        }
        return this as T
    }

    /**
     * Событие, вызываемое перед началом фактической отправки данных
     * @param l Обработчик события начала отправки данных
     * @receiver Входной параметр указывает на отправляемые *данные*
     */
    fun <T: Connection> setOnSending(l: IEvent<Data>?): T {
        // No cast is needed, because the event type is Data and does not depend on T.
        onSendingEvent = l
        return this as T
    }

    /**
     * Событие, вызываемое в случае, когда данные были успешно отправлены.
     * @param l Обработчик события успешной отправки данных
     * @receiver Входной параметр указывает на отправляемые данные
     */
    fun <T: Connection> setOnSuccess(l: ((Data) -> Unit)?): T {
        val exe = callExecutor
        onSuccess = when {
            l == null -> defaultOnSuccess
            exe == null -> ConnectionSetOnSuccessClosure(l)
            else -> ConnectionSetOnSuccessExecutorClosure(exe, l)
        }
        return this as T
    }

    /**
     * Событие, вызываемое в случае, когда данные были успешно отправлены.
     * @param l Обработчик события успешной отправки данных
     * @receiver Входной параметр указывает на отправляемые данные
     */
    fun <T: Connection> setOnSuccess(l: IEvent<Data>?): T {
        onSuccessEvent = l
        return this as T
    }

    /**
     * Событие, вызываемое в случае, когда измеился статус соединения.
     * @param l Обработчик события изменения статуса
     * @receiver Входной параметр указывает на новый статус соединения
     */
    fun <T: Connection> setOnChangeStatus(l: ((Int) -> Unit)?): T {
        val exe = callExecutor
        onChangeStatus = when {
            l == null -> defaultOnChangeStatus
            exe == null -> ConnectionSetOnChangeStatusClosure(l)
            else -> ConnectionSetOnChangeStatusExecutorClosure(exe, l)
        }
        return this as T
    }

    /**
     * Событие, вызываемое в случае, когда измеился статус соединения.
     * @param l Обработчик события изменения статуса
     * @receiver Входной параметр указывает на новый статус соединения
     */
    fun <T: Connection> setOnChangeStatus(l: IEvent<Int>?): T {
        onChangeStatusEvent = l
        return this as T
    }

    /**
     * Данный метод позволяет указать объект, привязанный к соединению (необязательно к нему самому)
     * @param value Указываемый объект
     */
    fun <T: Connection> setLinkedObject(value: Any?): T {
        linkedObject = value
        return this as T
    }

    /**
     * Режим чередования отправки и приема
     * @param value Устанавливаемое значение
     */
    fun <T: Connection> setSendReceiveRotation(value: Boolean): T {
        isSendReceiveRotation = value
        return this as T
    }

    /**
     * Следует ли сбрасывать буфер после каждой успешной отправки данных
     * @param value Устанавливаемое значение
     */
    fun <T: Connection> setFlushAfterSend(value: Boolean): T {
        isFlushAfterSend = value
        return this as T
    }

    /**
     * Таймаут соединения и опроса в милисекундах.
     * @param value Устанавливаемое значение
     */
    fun <T: Connection> setSoTimeout(value: Long): T {
        soTimeout = value
        return this as T
    }

    /**
     * Только отправлять данные
     * @param value Устанавливаемое значение
     */
    fun <T: Connection> setOnlySend(value: Boolean): T {
        isOnlySend = value
        return this as T
    }

    /**
     * Размер буфера отправки
     * @param value Устанавливаемое значение
     */
    fun <T: Connection> setSendBufferSize(value: Int): T {
        sendBufferSize = value
        return this as T
    }

    /**
     * Размер буфера приема
     * @param value Устанавливаемое значение
     */
    fun <T: Connection> setReceiveBufferSize(value: Int): T {
        receiveBufferSize = value
        return this as T
    }

    /**
     * Удаление всех данных и задач из очередей
     */
    fun clear() {
        // Each queue is locked separately, so the two clears are not atomic together. Data or
        // tasks added between them survive.
        synchronized(dataQueue) { dataQueue.clear() }
        synchronized(taskQueue) { taskQueue.clear() }
    }

    /**
     * Отправка сообщения. Отправляется массив, лежащий в основе буфера
     * @param data Отправляемые данных
     * @return Данные к отправке
     */
    private fun send(data: ByteBuffer, call: Call?): Data? {
        // The whole backing array is sent, whatever the buffer's position. It is sized exactly for
        // one value, so its length is the value's width.
        val bytes = data.array()
        return send(bytes, 0, bytes.size, call)
    }

    /**
     * Создание буффера для отправки данных
     * @param size Размер буфера
     */
    private fun buffer(size: Int): ByteBuffer = ByteBuffer.allocate(size)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     */
    override fun send(data: ByteArray, offset: Int, length: Int): Data? = send(data, offset, length, null)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     * @param call Обратные вызовы при отправке данных
     * @return Данные к отправке
     */
    override fun send(data: ByteArray, offset: Int, length: Int, call: Call?): Data? {
        // Data sent before start, or after the run has ended, is dropped and null is returned.
        // Nothing is queued for later.
        if (!isRunning()) return null
        // The handler gets the bytes to send and returns all that is sent
        val prepared = onPrepare(if (offset == 0 && length == data.size) data else data.copyOfRange(offset, offset + length))
        // A null from onPrepare means "do not send". The caller sees null rather than a Data.
        return if (prepared != null) {
            // The prepared bytes always start at 0 and span the whole array, whatever offset the
            // caller gave.
            val data = Data(prepared, 0, prepared.size, call)
            // Queued at the tail and sent in FIFO order by the connection thread. The returned
            // Data is the same object that sits in the queue.
            pushData(data)
            data
        } else null
    }

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     * @param length Длина отправляемых данных
     */
    override fun send(data: ByteArray, length: Int): Data? = send(data, length, null)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     * @param call Обратные вызовы при отправке данных
     * @param length Длина отправляемых данных
     */
    override fun send(data: ByteArray, length: Int, call: Call?): Data? = send(data, 0, length, call)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     */
    override fun send(data: ByteArray): Data? = send(data, null)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     * @param call Обратные вызовы при отправке данных
     */
    override fun send(data: ByteArray, call: Call?): Data? = send(data, 0, data.size, call)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     */
    override fun send(data: Long): Data? = send(data, null)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     * @param call Обратные вызовы при отправке данных
     */
    override fun send(data: Long, call: Call?): Data? = send(buffer(8).putLong(data), call)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     */
    override fun send(data: Double): Data? = send(data, null)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     * @param call Обратные вызовы при отправке данных
     */
    override fun send(data: Double, call: Call?): Data? = send(buffer(8).putDouble(data), call)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     */
    override fun send(data: Int): Data? = send(data, null)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     * @param call Обратные вызовы при отправке данных
     */
    override fun send(data: Int, call: Call?): Data? = send(buffer(4).putInt(data), call)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     */
    override fun send(data: Float): Data? = send(data, null)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     * @param call Обратные вызовы при отправке данных
     */
    override fun send(data: Float, call: Call?): Data? = send(buffer(4).putFloat(data), call)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     */
    override fun send(data: Short): Data? = send(data, null)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     * @param call Обратные вызовы при отправке данных
     */
    override fun send(data: Short, call: Call?): Data? = send(buffer(2).putShort(data), call)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     */
    override fun send(data: Char): Data? = send(data, null)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     * @param call Обратные вызовы при отправке данных
     */
    override fun send(data: Char, call: Call?): Data? = send(buffer(2).putChar(data), call)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     */
    override fun send(data: Byte): Data? = send(data, null)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     * @param call Обратные вызовы при отправке данных
     */
    override fun send(data: Byte, call: Call?): Data? = send(listOf(data).toByteArray(), call)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     */
    override fun send(data: Boolean): Data? = send(data, null)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     * @param call Обратные вызовы при отправке данных
     */
    override fun send(data: Boolean, call: Call?): Data? = send((if(data) 1 else 0).toByte(), call)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     */
    override fun send(data: String): Data? = send(data, Charset.defaultCharset(), null)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     * @param charset Используемая кодировка у строки
     */
    override fun send(data: String, charset: Charset): Data? = send(data, charset, null)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     * @param call Обратные вызовы при отправке данных
     */
    override fun send(data: String, call: Call?): Data? = send(data, Charset.defaultCharset(), call)

    /**
     * Отправка сообщения
     * @param data Данные к отправке
     * @param call Обратные вызовы при отправке данных
     * @param charset Используемая кодировка у строки
     */
    override fun send(data: String, charset: Charset, call: Call?): Data? {
        // The no-charset overloads use the platform default charset. The peer must decode with the
        // same one.
        val bytes = data.toByteArray(charset)
        return send(bytes, 0, bytes.size, call)
    }

    /**
     * Запуск соединения через пул исполнения [executor]. Если соединение уже запущено, метод не имеет никакого
     * действия
     * @param executor Пул исполнения соединения
     * @param onWait Обработчик события ожидания задачи
     */
    @JvmOverloads
    fun start(executor: Executor, onWait: ((Task) -> Boolean)? = null): Boolean = when {
        // isExecuting is never reset in this class. A connection runs at most once, through either
        // start method, and cannot be restarted.
        isExecuting.get() -> false
        else -> {
            isExecuting.set(true)
            // The executor is stored before the task is submitted. isRunning is therefore true at
            // once, and send works before run begins.
            this.executor = executor
            // When the run ends, the executor is cleared. isRunning then depends on isAlive, which
            // stays false because the thread itself was never started, so later sends are
            // rejected.
            executor.execute(Task(this::run, onSuccess = { this.executor = null }, onWait = onWait,
                onError = { _, _ ->
                    this.executor = null
                    this.shutdown()
                })).id == 0L
        }
    }

    /**
     * Запуск соединения. Если соединение уже открыто, метод не имеет никакого действия
     */
    override fun start() {
        // Thread.start on an already started thread throws IllegalThreadStateException. This flag
        // makes a second call a silent no-op instead. It also blocks starting the thread after
        // start(executor).
        if (isExecuting.get()) return
        isExecuting.set(true)
        super.start()
    }

    /**
     * Запуск соединения. Если соединение уже открыто, метод не имеет никакого действия
     * @receiver Возвращает объект для продолжения инициализации
     */
    fun <T: Connection> begin(): T {
        // start() returns nothing, so the result is this instance cast to T. The cast is
        // unchecked.
        start()
        return this as T
    }

    /**
     * Узнать запущено ли соединение
     * @return Запущено или нет
     */
    fun isRunning(): Boolean = executor != null || isAlive

    /**
     * Uses the runtime subclass name, so a TCP and a UDP connection to the same endpoint print
     * differently.
     */
    override fun toString(): String {
        return "${javaClass.simpleName}[$host:$port]"
    }

    /**
     * Данный класс представляет события обратного вызова при отправке данных (включая событие ошибки)
     */
    abstract class Call {
        /**
         * Событие о начале отправки полученных данных
         * @param data Данные к отправке
         */
        open fun onSending(data: Data) {}

        /**
         * Событие о том, что данные были успешно отправлены
         * @param data Данные к отправке
         */
        open fun onSuccess(data: Data) {}

        /**
         * Событие об ошибке при отправке данных
         * @param data Данные к отправке
         */
        open fun onError(data: Data) {}
    }

    /**
     * Данный класс представляет собой инкапсуляцию отправляемых данных
     * @property data Массив байтов, отправляемых данных
     * @property offset Смещение начала чтения данных
     * @property length Количество читаемых байт
     * @property call Функция обратных вызовов при отправке данных
     */
    data class Data(val data: ByteArray, val offset: Int, val length: Int, private val call: Call?) {
        /**
         * Низкоуровневое событие о том, что данные собираются быть отправлены, чтобы сообщить [call]
         * @return Возникшая ошибка
         */
        fun onSending(): Throwable? = try {
            // A failing Call callback is returned rather than thrown, so the send loop keeps
            // running. null means either success or that there is no Call.
            call?.onSending(this)
            null
        } catch (e: Throwable) { e }

        /**
         * Низкоуровневое событие о том, что данные были успешно отправлены, чтобы сообщить [call]
         * @return Возникшая ошибка
         */
        fun onSuccess(): Throwable? = try {
            // Same rule as onSending: null when there is no Call or it returned normally.
            call?.onSuccess(this)
            null
        } catch (e: Throwable) { e }

        /**
         * Низкоуровневое событие о том, что данные не были успешно отправлены, чтобы сообщить [call]
         * @return Возникшая ошибка
         */
        fun onError(): Throwable? = try {
            // Same rule as onSending: null when there is no Call or it returned normally.
            call?.onError(this)
            null
        } catch (e: Throwable) { e }
    }

    /**
     * Строитель соединения. Класс используется для более гибкой настройки параметров клиента
     * @property port Порт сервера, к которому производится соединение
     */
    class Builder(val port: Int) {
        // Данное поле указывает на хост сервера
        private var host: String? = null
        // Данное поле указывает на IP сервера
        private var address: InetAddress? = null
        // Тип создавамого соединения
        private var type: Protocol = Protocol.UDP
        // Внешний экзекьютор соединения
        private var callExecutor: Executor? = null

        /**
         * Данное поле указывает на хост сервера
         */
        fun setHost(value: String?): Builder {
            host = value
            return this
        }

        /**
         * Данное поле указывает на IP сервера
         */
        fun setAddress(value: InetAddress?): Builder {
            address = value
            return this
        }

        /**
         * Тип создавамого соединения
         */
        fun setType(value: Protocol): Builder {
            type = value
            return this
        }

        /**
         * Внешний каллбек соединения
         */
        fun setCallbackExecutor(value: Executor?): Builder {
            callExecutor = value
            return this
        }

        /**
         * Создание клиента
         * @throws IllegalStateException Если не верно были ведены данные
         */
        @Throws(Throwable::class)
        fun build(): Connection {
            // Local copies let the null checks below smart-cast. address may be replaced for UDP
            // without changing the builder.
            val host: String? = this.host
            var address: InetAddress? = this.address
            // UDP with no endpoint falls back to the broadcast address of the local address. TCP
            // with no endpoint fails on the next line.
            if (host == null && address == null && this.type == Protocol.UDP)
                address = Tools.getBroadcast(Tools.inetAddress)
            if (host == null && address == null) throw IllegalStateException("Undefined endpoint address")
            val connection: Connection = when (type) {
                Protocol.TCP -> when {
                    // When both host and address are set, host wins and address is ignored.
                    host != null -> Tcp(host, port)
                    else -> Tcp(address!!, port)
                }
                Protocol.UDP -> when {
                    host != null -> Udp(host, port)
                    else -> Udp(address!!, port)
                }
                else -> throw IllegalStateException("Only TCP or UDP type of connection")
            }
            // Set before the connection is returned, so handlers set afterwards pick up this
            // executor.
            connection.callExecutor = callExecutor
            return connection
        }
    }

    /**
     * Status codes run from 1 to 4, from connecting to stopped. Type codes are independent
     * numbers, matched by equality only.
     */
    companion object {
        /**
         * Данный код указывает на то, что данное соединение является входящим tcp соединением
         */
        const val TYPE_TCP = 1
        /**
         * Данный код указывает на то, что данное соединение является исходящим UDP соединением
         */
        const val TYPE_UDP = 3
        /**
         * Данный код указывает на то, что данное соединение является исходящим TCP соединением
         */
        const val TYPE_TCP_RECONNECT = 4
        /**
         * Данный код указывает на то, что данное соединение является исходящим UDP соединением через Multicast
         */
        const val TYPE_UDP_MULTICAST = 5
        /**
         * Данный код указывает на то, что данное соединение является исходящим WebSocket соединением
         */
        const val TYPE_WS_RECONNECT = 6
        /**
         * Данный код указывает на то, что данное соединение находится в статусе соединения
         */
        const val STATUS_CONNECTING = 1
        /**
         * Данный код указывает на то, что данное соединение находится в статусе установки
         */
        const val STATUS_CONNECTED = 2
        /**
         * Данный код указывает на то, что находится в статусе отключения от соединения
         */
        const val STATUS_DISCONNECTED = 3
        /**
         * Данный код указывает на то, что данное соединение было полностью остановлено
         */
        const val STATUS_STOPPED = 4
    }
}
