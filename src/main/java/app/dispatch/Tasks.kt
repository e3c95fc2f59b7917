/*
 * Single-method callbacks that tasks call: handle or dispatch an intent, or compute a value.
 */
package app.dispatch

import android.content.Intent

// The callers' own work for kinds 0 and 1.
fun interface IntentWorker {
    fun handleIntent(intent: Intent)
}

fun interface IntentDispatcher {
    fun dispatch(intent: Intent)
}

fun interface ValueTask {
    fun compute(): Any?
}
