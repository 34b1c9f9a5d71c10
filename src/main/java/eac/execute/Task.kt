/*
 * Wraps a Runnable together with optional lifecycle callbacks, which are kept as internal
 * properties for module code to invoke. The Builder gathers the callbacks and converts the
 * Runnable, IError and IResult forms into lambdas; build() then passes them to the constructor and
 * sets tag and isSingleRun afterwards. State, id and executor have internal setters, so they are
 * assigned from within the module. run() is synchronized, and when isSingleRun is true the wrapped
 * runnable runs at most once. cancel() delegates to whichever executor is attached.
 */
package eac.execute

import eac.network.IError
import eac.network.IResult
import java.util.concurrent.atomic.AtomicBoolean

/**
 * As a data class, equals, hashCode and copy use only these constructor properties, so state, id,
 * tag and isSingleRun play no part in equality.
 */
data class Task(
    private val runnable: Runnable,
    internal val onStart: ((Task) -> Boolean)? = null,
    internal val onSuccess: ((Task) -> Unit)? = null,
    internal val onError: ((Task, Throwable) -> Unit)? = null,
    internal val onComplete: ((Task) -> Unit)? = null,
    internal val onWait: ((Task) -> Boolean)? = null,
    internal val onCancel: ((Task) -> Unit)? = null,
    internal val onInterrupt: ((Task) -> Unit)? = null
) {

    var state = Task.State.WAIT
        internal set

    var id = 0L
        internal set

    var tag : String? = null
        internal set

    /**
     * The value is taken from DEFAULT_SINGLE_RUN when the task is created, so later changes to the
     * default do not affect existing tasks.
     */
    var isSingleRun : Boolean = DEFAULT_SINGLE_RUN
        internal set

    enum class State {
        WAIT,
        PROCESSING,
        SUCCESS,
        ERROR
    }

    internal var executor: Executor? = null

    /**
     * Read only in single-run mode, and it is never reset.
     */
    private val isExecuted = AtomicBoolean(false)

    @Synchronized
    internal fun run() {
        // When isSingleRun is false the short-circuit skips the flag entirely; when true, the
        // first call gets false and runs, and every later call gets true and is skipped.
        if (!isSingleRun || !isExecuted.getAndSet(true)) {
            runnable.run()
        }
    }

    fun cancel(): Boolean {
        // Returns false when no executor has been attached.
        return executor?.cancel(this) ?: false
    }

    fun isRunnableOwner(runnable: Runnable): Boolean {
        return this.runnable == runnable
    }

    companion object {
        /**
         * This is a mutable global, read whenever a Task or a Builder is created.
         */
        var DEFAULT_SINGLE_RUN: Boolean = false
    }

    class Builder(val runnable: Runnable) {

        private var onStart: ((Task) -> Boolean)? = null
        private var onSuccess: ((Task) -> Unit)? = null
        private var onError: ((Task, Throwable) -> Unit)? = null
        private var onComplete: ((Task) -> Unit)? = null
        private var onWait: ((Task) -> Boolean)? = null
        private var onCancel: ((Task) -> Unit)? = null
        private var onInterrupt: ((Task) -> Unit)? = null
        private var tag: String? = null
        private var isSingleRun: Boolean = DEFAULT_SINGLE_RUN

        fun setOnStart(call: (Task) -> Boolean): Builder {
            this.onStart = call
            return this
        }

        fun setOnStart(call: Runnable?): Builder {
            // Even a null Runnable installs a non-null callback, and this form always returns
            // false.
            this.onStart = { call?.run(); false }
            return this
        }

        fun setOnSuccess(call: (Task) -> Unit): Builder {
            this.onSuccess = call
            return this
        }

        fun setOnSuccess(call: Runnable?): Builder {
            this.onSuccess = { call?.run() }
            return this
        }

        fun setOnError(call: (Task, Throwable) -> Unit): Builder {
            this.onError = call
            return this
        }

        fun setOnError(call: IError<Task>?): Builder {
            this.onError = { t, e -> call?.invoke(t, e) }
            return this
        }

        fun setOnComplete(call: (Task) -> Unit): Builder {
            this.onComplete = call
            return this
        }

        fun setOnComplete(call: Runnable?): Builder {
            this.onComplete = { call?.run() }
            return this
        }

        fun setOnWait(call: (Task) -> Boolean): Builder {
            this.onWait = call
            return this
        }

        fun setOnWait(call: IResult<Boolean>?): Builder {
            // A null IResult, or any null path, yields false.
            this.onWait = { call?.invoke() ?: false }
            return this
        }

        fun setOnCancel(call: (Task) -> Unit): Builder {
            this.onCancel = call
            return this
        }

        fun setOnCancel(call: Runnable?): Builder {
            this.onCancel = { call?.run() }
            return this
        }

        fun setOnInterrupt(call: (Task) -> Unit): Builder {
            this.onInterrupt = call
            return this
        }

        fun setOnInterrupt(call: Runnable?): Builder {
            this.onInterrupt = { call?.run() }
            return this
        }

        fun setTag(value: String?): Builder {
            this.tag = value
            return this
        }

        fun setSingleRun(value: Boolean): Builder {
            this.isSingleRun = value
            return this
        }

        fun build(): Task {
            return Task(
                runnable,
                onStart,
                onSuccess,
                onError,
                onComplete,
                onWait,
                onCancel,
                onInterrupt
            ).also {
                // These two are not constructor parameters, so they are set after construction.
                it.tag = this.tag
                it.isSingleRun = this.isSingleRun
            }
        }
    }
}
