/*
 * MessageChannel sends through this one method, passing channel name, message and answer callback.
 */
package channel

/** The Dart side: takes a message on a channel and answers through reply. */
fun interface ChannelMessenger {
    fun send(channel: String, message: Any?, reply: (Any?) -> Unit)
}
