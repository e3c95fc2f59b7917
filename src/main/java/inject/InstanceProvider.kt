/*
 * Gives a value on each call; DeferredProvider.EMPTY returns null.
 */
package inject

fun interface InstanceProvider {
    fun get(): Any?
}
