/*
 * Adapts lifecycle events to an ActivityComponent bound to one activity, and gives ReplyAdapter
 * the second name ResultAdapter.
 */
package adapters

import activity.ActivityComponent
import activity.LifecycleActivity

typealias ResultAdapter = webview.ReplyAdapter

/** Observes an activity's lifecycle; kind 1 hands each event, with the activity, to the component. */
class ObserverAdapter(
    @JvmField val kind: Int,
    @JvmField val component: ActivityComponent,
    @JvmField val activity: LifecycleActivity,
) {
    fun onEvent(event: String) {
        // Any other kind drops every event.
        if (kind == 1) component.onEvent(activity, event)
    }
}
