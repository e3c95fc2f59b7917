/*
 * Lets proxies send to Dart with instances as ids: InstanceRegistry numbers instances by identity,
 * ProxyRegistrar's codec swaps the registered instances in a message list for their ids, and
 * ReplyAdapter passes a channel answer to its callback.
 */
package webview

import app.dispatch.MessageChannel
import channel.ChannelMessenger
import com.hiennv.flutter_callkit_incoming.j_2
import java.util.IdentityHashMap

/** Instances known to the Dart side, each under its id. */
class InstanceRegistry {
    private val ids = IdentityHashMap<Any?, Long>()

    /**
     * The first instance gets 0 and the next 1; adding one again returns its old id.
     */
    @Synchronized
    fun add(instance: Any?): Long = ids.getOrPut(instance) { ids.size.toLong() }

    /**
     * False for an unregistered object, even if it equals a registered one, since lookup is by
     * identity.
     */
    fun contains(instance: Any?) = idOf(instance) != null

    @Synchronized
    fun idOf(instance: Any?): Long? = ids[instance]
}

/** Holds the messenger and the instances that proxies send to Dart. */
class ProxyRegistrar(@JvmField val messenger: ChannelMessenger) {
    @JvmField val instanceManager = InstanceRegistry()

    // Encodes a message list, each registered instance as its id.
    fun codec(): (Any?) -> Any? = { message -> (message as List<*>).map { instanceManager.idOf(it) ?: it } }
}

class ProxyApi(@JvmField val registrar: ProxyRegistrar)

class WebViewClientProxy(@JvmField val api: ProxyApi)

class JavaScriptChannelProxy(@JvmField val api: ProxyApi)

/** Hands a channel's reply to the callback. */
class ReplyAdapter(@JvmField val callback: j_2, @JvmField val kind: Int) : MessageChannel.Reply {
    override fun reply(reply: Any?) = callback(reply)
}
