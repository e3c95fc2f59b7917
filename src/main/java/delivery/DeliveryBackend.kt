/*
 * EventScheduler keeps these in a map keyed by backend name.
 */
package delivery

import core.EventData

/** Prepares an event for delivery. */
fun interface DeliveryBackend {
    fun prepare(data: EventData): EventData
}
