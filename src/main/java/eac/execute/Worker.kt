package eac.execute

import java.util.concurrent.atomic.AtomicInteger

/**
 * Thread of the [Executor] pool running one task at a time
 * Status: 1 free, 2 busy, 0 ended
 */
internal class Worker(
    private val executor: ITaskProvider,
    private val removeWorkerFromPool: (Worker) -> Unit,
    private val waitTimeout: Long,
    private val checkTimeout: Long,
    private val onForceCancel: () -> Unit,
    private val logger: ((String, Throwable?) -> Unit)?
) : Thread() {

    val status = AtomicInteger(1)

    /**
     * Guards task, current and the free-to-busy switch; a free worker also waits on it.
     */
    private val lock = Object()

    // Task handed in and not started yet
    private var task: Task? = null

    // Task being run
    private var current: Task? = null

    /**
     * Hands the task to a free worker
     * @return false if the worker is busy
     * @throws IllegalStateException If the worker is ended
     */
    fun setTask(task: Task): Boolean = synchronized(lock) {
        // Only a free worker takes the task; the CAS makes it busy, so the run loop and a second
        // caller cannot claim it too.
        when {
            status.compareAndSet(1, 2) -> {
                this.task = task
                lock.notifyAll()
                true
            }
            status.get() == 0 -> throw IllegalStateException("Worker $name is ended")
            else -> false
        }
    }

    fun shutdown() {
        // Taken under the lock, so process and setTask see status 0 at once; handlers run outside
        // it.
        val (pending, running) = synchronized(lock) {
            status.set(0)
            Pair(task, current).also { task = null }
        }
        pending?.let { cancel(it) }
        // The running task gets onInterrupt, and then the thread is interrupted.
        running?.let { call { it.onInterrupt?.invoke(it) } }
        interrupt()
    }

    override fun run() {
        var freeSince = System.currentTimeMillis()
        while (status.get() != 0) {
            // The handed task first, then the executor's queue
            val task = takeTask() ?: executor.getTask()
            if (task != null) {
                // Status 1 means the task came from the provider and the CAS claims it; 2 means
                // setTask did; 0 means shut down, so cancel.
                if (status.compareAndSet(1, 2) || status.get() == 2) process(task) else cancel(task)
            } else if (synchronized(lock) { this.task == null && status.compareAndSet(2, 1) }) {
                // Back to free only if nothing was handed in; check and switch share the lock, so
                // a task set just then is kept. After a task the worker stays busy until one pass
                // finds nothing.
                freeSince = System.currentTimeMillis()
            } else if (waitTimeout > 0 && System.currentTimeMillis() - freeSince > waitTimeout
                && status.compareAndSet(1, 0)) {
                // Free longer than waitTimeout (0 or less never ends): the CAS ends it, then it
                // leaves the pool.
                removeWorkerFromPool(this)
            }
        }
    }

    // Waits for a handed task while free
    private fun takeTask(): Task? = synchronized(lock) {
        // Waits at most checkTimeout, so the provider is polled again; an interrupt only cuts the
        // wait short.
        if (task == null && status.get() == 1) {
            try {
                lock.wait(checkTimeout)
            } catch (e: InterruptedException) { }
        }
        task.also { task = null }
    }

    private fun process(task: Task) {
        // current is set only while not ended, so a shutdown either sees this task and interrupts
        // it, or the task is canceled here.
        if (!synchronized(lock) { (status.get() != 0).also { if (it) current = task } }) {
            cancel(task)
            return
        }
        task.state = Task.State.PROCESSING
        logger?.invoke("Start: $task", null)
        // onStart returning true cancels the task unrun; a throwing onStart yields null, so the
        // task runs.
        if (call { task.onStart?.invoke(task) } == true) {
            cancel(task)
        } else {
            val error = try {
                task.run()
                null
            } catch (e: Throwable) { e }
            logger?.invoke("End: $task", error)
            if (error == null) {
                task.state = Task.State.SUCCESS
                call { task.onSuccess?.invoke(task) }
            } else {
                task.state = Task.State.ERROR
                call { task.onError?.invoke(task, error) }
            }
            call { task.onComplete?.invoke(task) }
        }
        synchronized(lock) { current = null }
    }

    private fun cancel(task: Task) {
        logger?.invoke("Canceled: $task", null)
        // The force-cancel count goes first, then the task's own onCancel.
        onForceCancel()
        call { task.onCancel?.invoke(task) }
    }

    // A handler's error is printed and never ends the worker
    private fun <R> call(block: () -> R): R? = try {
        block()
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}
