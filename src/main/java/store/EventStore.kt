/*
 * Stores (context, data) pairs in order; persist and runLocked share the instance's monitor, so a
 * task in runLocked never interleaves with a persist.
 */
package store

import core.EventContext
import core.EventData

/** Persisted events, in order. */
class EventStore {
    @JvmField val events = mutableListOf<Pair<EventContext, EventData>>()

    @Synchronized
    fun runLocked(task: Runnable) = task.run()

    @Synchronized
    fun persist(context: EventContext, data: EventData) {
        events.add(context to data)
    }
}
