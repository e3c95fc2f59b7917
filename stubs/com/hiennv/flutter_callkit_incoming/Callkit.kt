// Stand-in for the call plugin (obfuscated names kept): records what it is given.
package com.hiennv.flutter_callkit_incoming

/** A reply callback; the last reply is kept. */
class j_2(@JvmField val kind: Int) : (Any?) -> Unit {
    override fun invoke(reply: Any?) {
        lastReply = reply
    }

    companion object {
        @Volatile @JvmField var lastReply: Any? = null
    }
}

class FlutterCallkitIncomingPlugin {
    /** Sends call events to Dart; the events are kept. */
    class EventCallbackHandler {
        @JvmField val events = mutableListOf<Map<String, Any>>()

        companion object {
            @JvmStatic
            fun a(handler: EventCallbackHandler, event: Map<String, Any>) {
                handler.events.add(event)
            }
        }
    }
}
