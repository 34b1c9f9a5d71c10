/*
 * Runs tasks on a pool of Worker threads and queues a task whenever no worker can take it. A call
 * to execute first drops workers whose status is 0 and picks the first whose status is 1. If none
 * is picked, it creates a worker, unless maxWorkers caps the pool. When no worker accepts the
 * task, onWait either cancels it or appends it to a FIFO queue that getTask drains. Locks are
 * taken in a fixed order: the executor monitor first, then workerPool or taskQueue.
 */
package eac.execute

import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

@Suppress("unused", "CanBeParameter")
class Executor @JvmOverloads constructor(
    maxWorkers: Int = 0,
    waitTimeout: Long = 0,
    checkTimeout: Long = 100,
    private val logger: ((String, Throwable?) -> Unit)? = null
): ITaskProvider {

    /**
     * Starts from the same defaults as the constructor, so calling build() with no setters gives
     * the same executor as Executor().
     */
    class Builder {
        private var maxWorkers: Int = 0
        private var waitTimeout: Long = 0
        private var checkTimeout: Long = 100
        private var logger: ((String, Throwable?) -> Unit)? = null

        fun setMaxWorkers(value: Int) = apply { this.maxWorkers = value }

        fun setWaitTimeout(value: Long) = apply { this.waitTimeout = value }

        fun setCheckTimeout(value: Long) = apply { this.checkTimeout = value }

        fun setLogger(logger: ((String, Throwable?) -> Unit)?) = apply { this.logger = logger }

        fun build() = Executor(maxWorkers, waitTimeout, checkTimeout, logger)
    }

    /**
     * Zero or a negative value means there is no cap on the pool size.
     */
    var maxWorkers: Int = maxWorkers

    /**
     * Both timeouts are only passed to workers when createWorker runs, so changing them later
     * affects only workers created afterwards.
     */
    var waitTimeout: Long = waitTimeout

    var checkTimeout: Long = checkTimeout

    /**
     * Queued tasks take ids from 1 upwards, so this holds both the id of the newest queued task
     * and the number of tasks queued so far.
     */
    private var lastWaitTaskId: Long = 0

    private val countExecuted: AtomicLong = AtomicLong()

    private val countCanceled: AtomicLong = AtomicLong()

    private var shutdowned: AtomicBoolean = AtomicBoolean(false)

    private val workerPool: MutableList<Worker> = mutableListOf()

    private val taskQueue: ArrayDeque<Task> = ArrayDeque()

    private val currentTaskId: AtomicLong = AtomicLong()

    fun execute(runnable: Runnable): Task {
        val task = Task(runnable)
        return execute(task)
    }

    fun execute(task: Task): Task {
        return execute(task, true)
    }

    /**
     * Only tasks still in the queue can be removed here, and only the first match is removed. The
     * task is counted as canceled and its onCancel is called; any exception from onCancel is
     * printed and ignored.
     */
    fun cancel(runnable: Runnable): Boolean {
        synchronized(taskQueue) {
            val iterator = taskQueue.iterator()

            while (iterator.hasNext()) {
                val task = iterator.next()
                if (task.isRunnableOwner(runnable)) {
                    iterator.remove()
                    countCanceled.incrementAndGet()
                    try {
                        task.onCancel?.invoke(task)
                    }
                    catch (ex: Throwable) {
                        ex.printStackTrace()
                    }

                    logger?.invoke("Canceled: $task", null)

                    return true
                }
            }

            return false
        }
    }

    fun cancel(task: Task): Boolean {
        return cancel(task.id)
    }

    /**
     * Ids are assigned only in onWait, so only a task that was queued can match here.
     */
    fun cancel(id: Long): Boolean {
        synchronized(taskQueue) {
            val iterator = taskQueue.iterator()

            while (iterator.hasNext()) {
                val task = iterator.next()
                if (task.id == id) {
                    iterator.remove()
                    countCanceled.incrementAndGet()
                    try {
                        task.onCancel?.invoke(task)
                    }
                    catch (ex: Throwable) {
                        ex.printStackTrace()
                    }

                    logger?.invoke("Canceled: $task", null)

                    return true
                }
            }

            return false
        }
    }

    /**
     * The flag is set first so that any later execute call throws. Queued tasks get onCancel but
     * are not added to countCanceled.
     */
    fun shutdown() {
        shutdowned.set(true)

        synchronized(taskQueue) {
            while (true) {
                val task = taskQueue.pollFirst() ?: break
                try {
                    task.onCancel?.invoke(task)
                }
                catch (ex: Throwable) {
                    ex.printStackTrace()
                }
            }
        }

        synchronized(workerPool) {
            workerPool.forEach { it.shutdown() }
            workerPool.clear()
        }
    }

    fun getCountExecuted() = countExecuted.get()

    /**
     * For example, after three tasks have been queued this returns 3.
     */
    fun getCountWaited() = lastWaitTaskId

    fun getCountCanceled() = countCanceled.get()

    @Synchronized
    private fun putTask(task: Task) {
        synchronized(taskQueue) {
            taskQueue.addLast(task)
        }
    }

    /**
     * Hands out queued tasks oldest first and returns null when the queue is empty.
     */
    @Synchronized
    override fun getTask(): Task? {
        synchronized(taskQueue) {
            return taskQueue.pollFirst()
        }
    }

    @Synchronized
    private fun execute(task: Task, isFirstExecuteCall: Boolean): Task {
        synchronized(workerPool) {
            if (shutdowned.get()) {
                throw IllegalStateException("Executor already shutdown")
            }

            countExecuted.incrementAndGet()

            task.executor = this

            // Drop workers with status 0 and pick the first worker with status 1
            var worker: Worker? = null
            val iterator = workerPool.iterator()
            while (iterator.hasNext()) {
                val next = iterator.next()
                when (next.status.get()) {
                    0 -> {
                        logger?.invoke("Remove worker: ${next.name}", null)
                        iterator.remove()
                    }
                    1 -> if (worker == null) {
                        logger?.invoke("Select worker: ${next.name} for task $task", null)
                        worker = next
                    }
                }
            }

            if (worker == null) {
                // For example, with maxWorkers 2 and two workers whose status is not 1, the task
                // goes to onWait and no third worker is created.
                if (maxWorkers > 0 && workerPool.size >= maxWorkers) {
                    return onWait(task, isFirstExecuteCall)
                }
                worker = createWorker()
            }

            try {
                // If setTask returns false, the task is passed to onWait, where it is either
                // canceled or queued.
                if (worker.setTask(task)) {
                    return task
                }

                return onWait(task, isFirstExecuteCall)
            }
            catch (ex: IllegalStateException) {
                // If setTask throws, the worker is dropped from the pool and the same task is
                // retried with isFirstExecuteCall set to false.
                ex.printStackTrace()
                removeWorker(worker)
                return execute(task, false)
            }
        }
    }

    private fun onWait(task: Task, isFirstExecuteCall: Boolean): Task {
        // The task is canceled only if onWait returns true. If onWait is null, returns null or
        // throws, the result counts as false and the task is queued.
        if (try { task.onWait?.invoke(task) } catch (ex: Throwable) { ex.printStackTrace(); null } ?: false) {
            // A retried call still counts the cancellation but does not log it.
            if (isFirstExecuteCall) {
                logger?.invoke("Canceled: $task", null)
            }

            countCanceled.incrementAndGet()
            try {
                task.onCancel?.invoke(task)
            }
            catch (ex: Throwable) {
                ex.printStackTrace()
            }

            return task
        }

        logger?.invoke("Wait: $task", null)
        putTask(task)
        // The task gets its id after it is queued, so only waiting tasks get ids from this
        // counter.
        task.id = getNextTaskId()
        lastWaitTaskId = task.id
        return task
    }

    private fun createWorker(): Worker {
        // The current timeouts are copied into the worker, and any forced cancel inside the worker
        // adds to countCanceled.
        val worker = Worker(
            executor = this,
            removeWorkerFromPool = this::removeWorker,
            waitTimeout = waitTimeout,
            checkTimeout = checkTimeout,
            onForceCancel = { countCanceled.incrementAndGet() },
            logger = logger
        )
        // An uncaught exception is printed, and the thread is shut down if it is a Worker.
        worker.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { th, ex ->
            ex.printStackTrace()
            (th as? Worker)?.shutdown()
        }
        logger?.invoke("Create worker: $worker", null)
        // The worker is added to the pool before its thread starts, so it is already listed when
        // it begins running.
        workerPool.add(worker)
        worker.start()
        return worker
    }

    private fun removeWorker(worker: Worker) {
        synchronized(workerPool) {
            logger?.invoke("Remove worker: ${worker.name}", null)
            workerPool.remove(worker)
        }
    }

    private fun getNextTaskId(): Long {
        return currentTaskId.incrementAndGet()
    }
}
