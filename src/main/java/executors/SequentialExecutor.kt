/*
 * Keeps at most one task on the wrapped executor; runNext, reached as each wrapped task ends,
 * starts the next queued one.
 */
package executors

import app.dispatch.KindTaskRunnable
import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs its tasks on the executor one after another, in order. */
class SequentialExecutor(@JvmField val executor: Executor) : Executor {
    private val queue = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(task: Runnable) {
        queue.add(KindTaskRunnable(9, this, task))
        if (active == null) runNext()
    }

    // Hands the next task, if any, to the executor.
    @Synchronized
    fun runNext() {
        active = queue.poll()
        // An empty queue leaves active null, so the next execute starts its task at once.
        active?.let(executor::execute)
    }
}
