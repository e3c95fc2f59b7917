/*
 * Two provider holders: DeferredProvider forwards get() to a delegate set later, and
 * LazySetProvider collects values or queues providers.
 */
package components

import inject.InstanceProvider
import webview.ReplyAdapter

/** A provider resolved later, once, by KindTaskRunnable kind 16. */
class DeferredProvider(@JvmField var handler: ReplyAdapter?) : InstanceProvider {
    /**
     * Until it is replaced, get() returns null through EMPTY.
     */
    @JvmField var delegate: InstanceProvider = EMPTY

    override fun get() = delegate.get()

    companion object {
        @JvmField val EMPTY = InstanceProvider { null }
    }
}

/** A set of provided values; while values is null it is unresolved and providers wait in pending. */
class LazySetProvider(@JvmField val values: MutableSet<Any?>?) {
    @JvmField val pending = mutableListOf<InstanceProvider>()
}
