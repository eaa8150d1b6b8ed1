package activity

import androidx.lifecycle.Observer

/** An Observer that hands each value to fn (kind 0 is the only kind). */
class ObserverAdapter<T>(private val fn: (T) -> Unit, private val kind: Int) : Observer<T> {
    override fun onChanged(value: T) = fn(value)
}
