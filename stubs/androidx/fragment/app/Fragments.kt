// Stand-in for the app's fragment classes (androidx.fragment, obfuscated names kept): records what it is given.
package androidx.fragment.app

/** An effect of an operation. */
class e_2(@JvmField val c: i0_2)

/** An operation of a controller. */
class i0_2(@JvmField val a: m_2)

/** Takes operations. */
open class m0 {
    @JvmField val operations = mutableListOf<i0_2>()

    fun a(operation: i0_2) {
        operations.add(operation)
    }
}

/** Completes effects. */
class m_2 : m0() {
    @JvmField val completed = mutableListOf<e_2>()

    fun c(effect: e_2) {
        completed.add(effect)
    }
}
