/*
 * Checks that ContentUriTrigger equality and hash codes depend on both the URI and the boolean
 * flag, so changing either one makes two triggers unequal.
 */
package app.util

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentUriTriggerTest {
    @Test
    fun equalOnlyWhenUriAndFlagMatch() {
        val uri = Uri.parse("content://media/external")
        val trigger = ContentUriTrigger(uri, true)
        // A separately parsed URI with the same text still compares equal, so equality goes by URI
        // content and not by object identity.
        assertEquals(trigger, ContentUriTrigger(Uri.parse("content://media/external"), true))
        assertEquals(trigger.hashCode(), ContentUriTrigger(uri, true).hashCode())
        assertNotEquals(trigger, ContentUriTrigger(uri, false))
        assertNotEquals(trigger, ContentUriTrigger(Uri.parse("content://media/internal"), true))
    }
}
