/*
 * Tests Executor and Worker: a pool of at most one worker queues tasks behind a blocking one,
 * calls each task's handlers in order and counts executed, waited and canceled tasks. Latches hold
 * the single worker busy so queuing, canceling, worker removal and shutdown happen at fixed
 * points; one test drives a Worker directly to hit a race in its run loop.
 */
package eac.execute

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ExecutorTest {
    private val log = Collections.synchronizedList(mutableListOf<String>())
    /**
     * One worker at most, so later tasks queue; a waitTimeout of 0 keeps an idle worker from ever
     * ending, and checkTimeout 20 is how long a free worker waits for a handed task on each loop.
     */
    private val executor = Executor.Builder().setMaxWorkers(1).setWaitTimeout(0).setCheckTimeout(20)
        .setLogger { msg, _ -> log.add(msg) }.build()

    @AfterEach
    fun end() = executor.shutdown()

    private fun CountDownLatch.awaitOk() = assertTrue(await(5, TimeUnit.SECONDS))

    /**
     * Holds the only worker until release is counted down, at most 5 seconds.
     */
    private fun blocker(started: CountDownLatch, release: CountDownLatch) =
        executor.execute(Runnable { started.countDown(); release.await(5, TimeUnit.SECONDS) })

    @Test
    fun tasksBeyondMaxWorkersQueueAndRunInOrder() {
        val order = Collections.synchronizedList(mutableListOf<Int>())
        val done = CountDownLatch(3)
        val release = CountDownLatch(1)
        val tasks = (1..3).map { i ->
            executor.execute(Task.Builder { if (i == 1) release.await(5, TimeUnit.SECONDS); order.add(i) }
                .setOnComplete(Runnable { done.countDown() }).build())
        }
        assertEquals(listOf(0L, 1L, 2L), tasks.map { it.id })
        release.countDown()
        done.awaitOk()
        assertEquals(listOf(1, 2, 3), order)
        assertEquals(3, executor.getCountExecuted())
        assertEquals(2, executor.getCountWaited())
        assertTrue(tasks.all { it.state == Task.State.SUCCESS })
        assertTrue(log.any { it.startsWith("Wait: ") })
    }

    @Test
    fun callbacksOfSucceedingAndFailingTasks() {
        val events = Collections.synchronizedList(mutableListOf<String>())
        val done = CountDownLatch(2)
        val ok = Task.Builder { }.setOnStart { _: Task -> events.add("start"); false }
            .setOnSuccess { t: Task -> events.add("success ${t.state}") }
            .setOnComplete { _: Task -> done.countDown() }.build()
        val failing = Task.Builder { throw IllegalArgumentException("boom") }
            .setOnError { t: Task, e: Throwable -> events.add("error ${t.state} ${e.message}") }
            .setOnComplete { _: Task -> done.countDown() }.build()
        executor.execute(ok)
        executor.execute(failing)
        done.awaitOk()
        // Worker sets the state before calling onSuccess or onError, so handlers see SUCCESS and
        // ERROR; the one worker keeps submission order.
        assertEquals(listOf("start", "success SUCCESS", "error ERROR boom"), events)
        assertEquals(Task.State.ERROR, failing.state)
    }

    @Test
    fun onStartTrueCancelsWithoutRunning() {
        val canceled = CountDownLatch(1)
        var ran = false
        // onStart returning true makes Worker.process cancel the task: onCancel runs, the body
        // never does, and it counts as canceled.
        executor.execute(Task.Builder { ran = true }.setOnStart { _: Task -> true }
            .setOnCancel { _: Task -> canceled.countDown() }.build())
        canceled.awaitOk()
        assertFalse(ran)
        assertEquals(1, executor.getCountCanceled())
    }

    @Test
    fun onWaitTrueAndCancelDropQueuedTasks() {
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        blocker(started, release)
        started.awaitOk()
        val canceled = mutableListOf<String>()
        // onWait returning true refuses the task at once; its onCancel runs and the returned task
        // has id 0.
        val refused = executor.execute(Task.Builder { }.setOnWait { _: Task -> true }
            .setOnCancel { _: Task -> canceled.add("refused") }.build())
        val queued = executor.execute(Task.Builder { canceled.add("ran") }
            .setOnCancel { _: Task -> canceled.add("queued") }.build())
        assertEquals(0, refused.id)
        assertTrue(queued.cancel())
        assertFalse(queued.cancel())
        release.countDown()
        // Both onCancel handlers have run by now and no ran entry is there.
        assertEquals(listOf("refused", "queued"), canceled)
        assertEquals(2, executor.getCountCanceled())
    }

    @Test
    fun idleWorkerEndsAfterWaitTimeoutWhileAnotherTaskRuns() {
        // With these settings the second task gets a worker of its own while the blocker holds the
        // first, and that worker, free for over 100 ms, must be removed.
        executor.maxWorkers = 0
        executor.waitTimeout = 100
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        blocker(started, release)
        started.awaitOk()
        var name = ""
        val done = CountDownLatch(1)
        executor.execute(Task.Builder { name = Thread.currentThread().name }
            .setOnComplete(Runnable { done.countDown() }).build())
        done.awaitOk()
        val until = System.currentTimeMillis() + 5000
        while (!log.contains("Remove worker: $name") && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(log.contains("Remove worker: $name"))
        release.countDown()
    }

    @Test
    fun singleRunTaskRunsOnce() {
        var runs = 0
        // Built with single run on; setting DEFAULT_SINGLE_RUN during the second build gives the
        // same, and finally restores false for the other tests.
        val task = Task.Builder { runs++ }.setSingleRun(true).build()
        // A built task takes the default
        Task.DEFAULT_SINGLE_RUN = true
        val byDefault = try { Task.Builder { runs++ }.build() } finally { Task.DEFAULT_SINGLE_RUN = false }
        val done = CountDownLatch(1)
        executor.execute(task)
        executor.execute(task)
        executor.execute(byDefault)
        executor.execute(byDefault)
        // The one worker runs in order, so once this runs the four before it are done; 2 runs
        // means each single-run task ran once.
        executor.execute(Runnable { done.countDown() })
        done.awaitOk()
        assertEquals(2, runs)
    }

    @Test
    fun taskHandedToWorkerThatFoundNoneIsNotReplaced() {
        val ran = CountDownLatch(1)
        val handed = CountDownLatch(1)
        val locked = CountDownLatch(1)
        lateinit var worker: Worker
        // The first task comes after the worker found none in its provider
        worker = Worker(object : ITaskProvider {
            // Called by the worker after takeTask found nothing: it hands a task to that same
            // worker, then stays here until the test holds the worker's lock.
            override fun getTask(): Task? {
                if (handed.count > 0) {
                    worker.setTask(Task(Runnable { ran.countDown() }))
                    handed.countDown()
                    locked.await(5, TimeUnit.SECONDS)
                }
                return null
            }
        }, {}, 0, 20, {}, null)
        worker.start()
        try {
            handed.awaitOk()
            val lock = Worker::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(worker)
            // Holding the worker's lock stops run at its synchronized check right after getTask
            // returned null.
            synchronized(lock) {
                locked.countDown()
                val end = System.currentTimeMillis() + 5000
                while (worker.state != Thread.State.BLOCKED && System.currentTimeMillis() < end) Thread.sleep(10)
                // Status is already busy, so setTask returns false; on release run sees this.task
                // set, stays busy and runs the handed task on its next takeTask.
                assertFalse(worker.setTask(Task(Runnable { })))
            }
            ran.awaitOk()
        } finally {
            worker.shutdown()
        }
    }

    @Test
    fun shutdownWhileATaskGoesToWaitEnds() {
        val pool = Executor(1)
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        pool.execute(Runnable { started.countDown(); release.await(5, TimeUnit.SECONDS) })
        started.awaitOk()
        // Daemon threads, so a deadlock fails the assert below instead of keeping the JVM alive.
        val stopping = Thread { pool.shutdown() }.apply { isDaemon = true }
        // onWait runs under the pool's locks: the shutdown meets them before the task is queued
        val queuing = Thread {
            pool.execute(Task.Builder { }.setOnWait { _: Task ->
                stopping.start()
                val end = System.currentTimeMillis() + 5000
                // Returns only once shutdown is blocked on those locks, then lets the task be
                // queued.
                while (stopping.state != Thread.State.BLOCKED && System.currentTimeMillis() < end) Thread.sleep(10)
                false
            }.build())
        }.apply { isDaemon = true; start() }
        queuing.join(5000)
        stopping.join(5000)
        release.countDown()
        assertFalse(queuing.isAlive || stopping.isAlive)
    }

    @Test
    fun shutdownCancelsQueuedTasksAndRefusesNewOnes() {
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        val interrupted = CountDownLatch(1)
        executor.execute(Task.Builder { started.countDown(); release.await(5, TimeUnit.SECONDS) }
            .setOnInterrupt { _: Task -> interrupted.countDown() }.build())
        started.awaitOk()
        val canceled = CountDownLatch(1)
        executor.execute(Task.Builder { }.setOnCancel { _: Task -> canceled.countDown() }.build())
        // The queued task is canceled and the running one's onInterrupt is called, as
        // Worker.shutdown does for its current task; later execute calls throw.
        executor.shutdown()
        canceled.awaitOk()
        interrupted.awaitOk()
        assertThrows(IllegalStateException::class.java) { executor.execute(Runnable { }) }
    }
}
