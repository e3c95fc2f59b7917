/*
 * Sends on one channel: send encodes the message with codec, gives it to the messenger under name,
 * and passes the messenger's answer on to the Reply.
 */
package app.dispatch

import channel.ChannelMessenger

/** Sends encoded messages on one named channel and hands each answer to a reply. */
class MessageChannel(
    @JvmField val messenger: ChannelMessenger,
    @JvmField val name: String,
    @JvmField val codec: (Any?) -> Any?,
    @JvmField val taskQueue: Any?,
) {

    fun send(message: Any?, reply: Reply) {
        messenger.send(name, codec(message)) { reply.reply(it) }
    }

    /** Hears the other side's answer to one message. */
    fun interface Reply {
        fun reply(reply: Any?)
    }
}
