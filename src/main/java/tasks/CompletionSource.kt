/*
 * Exposes CompletableFuture's complete and completeExceptionally under task-style names; only the
 * first completion counts.
 */
package tasks

import java.util.concurrent.CompletableFuture

/** A task's completion: a result or an exception, for waiters on get() or join(). */
class CompletionSource : CompletableFuture<Any?>() {
    fun setResult(result: Any?) {
        complete(result)
    }

    fun setException(e: Exception) {
        completeExceptionally(e)
    }
}
