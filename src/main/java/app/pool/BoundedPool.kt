/*
 * Keeps up to a fixed number of reusable objects in an array used as a stack: release and push
 * write at index size, and acquire pops the most recent one and clears its slot. Nothing here is
 * synchronized.
 */
package app.pool

import androidx.core.util.Pools

open class BoundedPool : Pools.Pool<Any> {
    @JvmField
    val items: Array<Any?>

    @JvmField
    var size: Int = 0

    constructor(maxSize: Int) {
        if (maxSize <= 0) throw IllegalArgumentException("The max pool size must be > 0")
        this.items = arrayOfNulls(maxSize)
    }

    constructor() {
        this.items = arrayOfNulls(DEFAULT_SIZE)
    }

    override fun acquire(): Any? {
        return if (size > 0) {
            val index = size - 1
            val instance = items[index]
            items[index] = null
            size--
            instance
        } else {
            null
        }
    }

    override fun release(instance: Any): Boolean {
        // Identity scan over the occupied slots, so releasing the same object twice throws instead
        // of letting it be acquired twice.
        val isInPool = (0 until size).any { items[it] === instance }

        if (isInPool) {
            throw IllegalStateException("Already in the pool!")
        }

        if (size < items.size) {
            items[size] = instance
            size++
            return true
        }

        return false
    }

    /**
     * Unlike release, push skips the duplicate check and drops the item silently when the array is
     * full.
     */
    fun push(item: Any) {
        if (size < items.size) {
            items[size] = item
            size++
        }
    }

    companion object {
        private const val DEFAULT_SIZE = 256
    }
}
