/*
 * Tests BoundedPool, a fixed-capacity stack of objects kept for reuse: release stores, acquire
 * hands back the most recent one, and null means empty.
 */
package app.pool

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BoundedPoolTest {
    @Test
    fun reusesInLifoOrderWithinItsCapacity() {
        val pool = BoundedPool(2)
        val a = Any()
        val b = Any()
        assertNull(pool.acquire())
        assertTrue(pool.release(a))
        assertTrue(pool.release(b))
        // At capacity 2 a third release returns false and the object is not kept; the acquires
        // that follow return only b, then a.
        assertFalse(pool.release(Any()))
        assertSame(b, pool.acquire())
        assertSame(a, pool.acquire())
        assertNull(pool.acquire())
    }

    @Test
    fun refusesDuplicatesAndBadSizesButPushSkipsTheCheck() {
        val pool = BoundedPool(2)
        val a = Any()
        pool.release(a)
        // release rejects an object the pool already holds.
        assertEquals("Already in the pool!", assertThrows(IllegalStateException::class.java) { pool.release(a) }.message)
        // push stores a again without the duplicate check; after a third store the size is still
        // the capacity, 2.
        pool.push(a)
        pool.push(Any())
        assertEquals(2, pool.size)
        // The capacity must be positive.
        assertThrows(IllegalArgumentException::class.java) { BoundedPool(0) }
    }
}
