/*
 * A Session holds its current SessionState, whose connection's endpoint says whether it is active;
 * SessionManager keeps ready and pending sets and a key index, and dispatch hands a session to the
 * listener.
 */
package sessions

import java.util.function.Consumer

/** A session and its active state; the callback hears each change of state. */
class Session(@JvmField val stateChangeCallback: Runnable) {
    /**
     * Volatile, so a state set on one thread is seen by readers on others.
     */
    @Volatile @JvmField var activeState: SessionState? = null
}

class SessionState(
    @JvmField val enterAction: Runnable,
    @JvmField val connection: SessionConnection?,
    private val key: Any?,
) {
    fun key() = key
}

class SessionConnection(@JvmField val endpoint: SessionEndpoint)

fun interface SessionEndpoint {
    fun isActive(): Boolean
}

/** Tracks pending and ready sessions and hands dispatched ones to the listener. */
class SessionManager(@JvmField val listener: Consumer<Session>) {
    @JvmField val readySessions = HashSet<Session>()
    @JvmField val pendingSessions = HashSet<Session>()
    @JvmField val sessionsByKey = HashMap<Any?, Session>()

    fun dispatch(session: Session) = listener.accept(session)
}
