/*
 * Runs one task picked by kind; kind 1 adds the event to the scheduler's EventStore through the
 * store's synchronized persist.
 */
package app.dispatch

import core.EventContext
import core.EventData
import scheduling.EventScheduler

/** Runs one event task chosen by kind; kind 1 persists the prepared event (extra) for its context (payload). */
class EventTaskRunnable(
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
    @JvmField val extra: Any?,
    @JvmField val kind: Int,
) : Runnable {

    override fun run() {
        // Other kinds do nothing, and fields of the wrong type throw ClassCastException.
        when (kind) {
            1 -> (target as EventScheduler).guard.persist(payload as EventContext, extra as EventData)
        }
    }
}
