/*
 * Fails a TaskFuture by storing a BaseFuture.Failure through the shared field updater and then
 * releasing its waiters, so get() throws ExecutionException with that cause.
 */
package completers

import futures.BaseFuture
import threads.TaskFuture

/** Completes a future with a failure. */
class FutureCompleter(@JvmField val future: TaskFuture) {

    // The failure is set only if the future holds no value yet.
    fun setException(t: Throwable) {
        if (BaseFuture.ATOMIC.casValue(future, null, BaseFuture.Failure(t))) BaseFuture.complete(future)
    }
}
