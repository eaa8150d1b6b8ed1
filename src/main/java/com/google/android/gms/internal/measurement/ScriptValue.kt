package com.google.android.gms.internal.measurement

/** A value of the app's small script engine; toBoolean() is its truth value. */
interface ScriptValue {
    fun toBoolean(): Boolean
}

/** A number value. */
class ScriptNumber(@JvmField val value: Double) : ScriptValue {
    override fun toBoolean() = value != 0.0 && !value.isNaN()
}

/** The value an operation gives when it failed; it aborts what uses it. */
class ScriptFailure : ScriptValue {
    override fun toBoolean() = false
}

/** A callback: called with the scope and its argument values. */
fun interface ScriptCallback {
    fun call(scope: ScriptScope, args: List<ScriptValue?>): ScriptValue
}

/** A function value: a callback that is also a value. */
abstract class ScriptFunction : ScriptValue, ScriptCallback {
    override fun toBoolean() = true
}

/** The evaluator: turns an argument (as written) into its value in a scope. */
fun interface ScriptEvaluator {
    fun evaluate(scope: ScriptScope, arg: ScriptValue): ScriptValue
}

/** An array value; indices without an element are holes. */
class ScriptArray : ScriptValue {
    private val items = ArrayList<ScriptValue?>()

    override fun toBoolean() = true

    fun size() = items.size

    fun get(index: Int): ScriptValue? = items.getOrNull(index)

    fun has(index: Int) = get(index) != null

    fun set(index: Int, value: ScriptValue?) {
        while (items.size <= index) items.add(null)
        items[index] = value
    }

    /** The indices that hold an element, in order. */
    fun elementIndices(): Iterator<Int> = items.indices.filter { has(it) }.iterator()
}
