/*
 * Holds a value set at most once by compare-and-set through ATOMIC, with a latch that complete
 * releases; get blocks only while value is null. A null result is stored as NULL and a failure as
 * Failure, because null itself means not done.
 */
package futures

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/** A future whose value is set once; a null value means it is not done. */
open class BaseFuture {
    @Volatile @JvmField var value: Any? = null
    private val done = CountDownLatch(1)

    // Waits until done; NULL gives null and a failure is thrown.
    fun get(): Any? {
        if (value == null) done.await()
        val v = value
        if (v is Failure) throw ExecutionException(v.cause)
        return if (v === NULL) null else v
    }

    /** The value of a future that failed. */
    class Failure(@JvmField val cause: Throwable)

    class Atomic {
        /**
         * newUpdater needs a volatile field named exactly "value", or it throws.
         */
        private val updater = AtomicReferenceFieldUpdater.newUpdater(BaseFuture::class.java, Any::class.java, "value")

        fun casValue(future: BaseFuture, expect: Any?, update: Any?) = updater.compareAndSet(future, expect, update)
    }

    companion object {
        @JvmField val NULL = Any()
        @JvmField val ATOMIC = Atomic()

        // Releases the future's waiters.
        @JvmStatic
        fun complete(future: BaseFuture) = future.done.countDown()
    }
}
