package com.google.android.gms.internal.measurement

/** A value of the app's small script engine; a() is its truth value. */
interface n_2 {
    fun a(): Boolean
}

/** A number value. */
class g_2(@JvmField val value: Double) : n_2 {
    override fun a() = value != 0.0 && !value.isNaN()
}

/** The value an operation gives when it failed; it aborts what uses it. */
class f_2 : n_2 {
    override fun a() = false
}

/** A callback: called with the scope and its argument values. */
fun interface m_2 {
    fun c(scope: W3.u_2, args: List<n_2?>): n_2
}

/** A function value: a callback that is also a value. */
abstract class h_2 : n_2, m_2 {
    override fun a() = true
}

/** The evaluator: turns an argument (as written) into its value in a scope. */
fun interface t_2 {
    fun c(scope: W3.u_2, arg: n_2): n_2
}

/** An array value; indices without an element are holes. */
class d_2 : n_2 {
    private val items = ArrayList<n_2?>()

    override fun a() = true

    fun s() = items.size

    fun t(index: Int): n_2? = items.getOrNull(index)

    fun v(index: Int) = t(index) != null

    fun u(index: Int, value: n_2?) {
        while (items.size <= index) items.add(null)
        items[index] = value
    }

    /** The indices that hold an element, in order. */
    fun r(): Iterator<Int> = items.indices.filter { v(it) }.iterator()
}
