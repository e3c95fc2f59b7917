// Stand-in for the messaging plugin's background service; the Dart isolate is the host.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    /** The background isolate: keeps each intent and counts its latch down. */
    class Isolate {
        @JvmField val intents = mutableListOf<Intent>()

        fun a(intent: Intent, latch: CountDownLatch?) {
            intents.add(intent)
            latch?.countDown()
        }
    }

    companion object {
        @JvmField val p = Isolate()
    }
}
