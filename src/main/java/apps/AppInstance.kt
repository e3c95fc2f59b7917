/*
 * Keeps one AppInstance per name in a shared map: initialize adds or returns it, getInstance looks
 * it up, and delete drops it.
 */
package apps

import java.util.concurrent.ConcurrentHashMap

/** A named app instance. */
class AppInstance private constructor(@JvmField val name: String) {

    // A deleted app is no longer found by its name.
    fun delete() {
        // Removes the entry only while the name still maps to this very object.
        instances.remove(name, this)
    }

    companion object {
        private val instances = ConcurrentHashMap<String, AppInstance>()

        @JvmStatic
        fun initialize(name: String): AppInstance = instances.getOrPut(name) { AppInstance(name) }

        /**
         * An unknown or deleted name fails with IllegalStateException.
         */
        @JvmStatic
        fun getInstance(name: String): AppInstance =
            instances[name] ?: throw IllegalStateException("App $name is not initialized")
    }
}
