/*
 * EventScheduler picks backends by backendName(); EventStore keeps context and data as pairs.
 */
package core

/** Where an event goes: the name of its delivery backend. */
class EventContext(private val backend: String) {
    fun backendName() = backend
}

class EventData(@JvmField val fields: Map<String, Any?>)
