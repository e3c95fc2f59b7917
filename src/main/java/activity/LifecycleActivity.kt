/*
 * Passes an activity's "create" and "destroy" to components: the activity emits each event to its
 * ActivityLifecycle, which hands it to every ObserverAdapter added through a. Events are not
 * replayed, so an observer added after onCreate hears only "destroy".
 */
package activity

import adapters.ObserverAdapter
import android.app.Activity
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/** An activity that tells its lifecycle's observers when it is created and destroyed. */
class LifecycleActivity : Activity() {
    @JvmField val lifecycle = ActivityLifecycle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.emit("create")
    }

    override fun onDestroy() {
        lifecycle.emit("destroy")
        super.onDestroy()
    }
}

class ActivityLifecycle {
    /**
     * A copy-on-write list, so an observer can be added while emit runs; that emit walks a
     * snapshot and misses the new observer.
     */
    private val observers = CopyOnWriteArrayList<ObserverAdapter>()

    fun a(observer: ObserverAdapter) {
        observers.add(observer)
    }

    fun emit(event: String) = observers.forEach { it.onEvent(event) }
}

/** Hears an activity's lifecycle events ("create", "destroy"). */
fun interface ActivityComponent {
    fun onEvent(activity: LifecycleActivity, event: String)
}
