/*
 * Holds the delivery backends by name and the EventStore that EventTaskRunnable kind 1 persists
 * prepared events into.
 */
package scheduling

import delivery.DeliveryBackend
import java.util.logging.Logger
import store.EventStore

/** Schedules events on their backend, keyed by name, into the store. */
class EventScheduler(
    @JvmField val backendRegistry: Map<String, DeliveryBackend>,
    @JvmField val guard: EventStore,
) {
    companion object {
        @JvmField val LOGGER: Logger = Logger.getLogger(EventScheduler::class.java.name)
    }
}
