/*
 * TaskFuture is a plain BaseFuture; ThreadSettings pairs a thread priority with an optional
 * policy.
 */
package threads

import android.os.StrictMode
import futures.BaseFuture

class TaskFuture : BaseFuture()

/** The priority and StrictMode policy a task runs with. */
class ThreadSettings(@JvmField val priority: Int, @JvmField val policy: StrictMode.ThreadPolicy?)
