/*
 * Tests AppHelpers functions: config entry formatting, precondition checks, integer maths, raw
 * Kotlin Duration values, script array reduce and filter, okio buffers over sockets, response body
 * stripping, TextView updates and Flow to LiveData. message turns a thrown RuntimeException into
 * "SimpleName: message" and returns null when nothing is thrown, so each expected failure is a
 * single string comparison.
 */
package app.util

import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import app.util.AppHelpers.Companion.buffer
import com.google.android.gms.internal.measurement.*
import com.velrifen.service.app
import com.velrifen.service.waitFor
import kotlinx.coroutines.flow.flowOf
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.time.DurationUnit

@RunWith(RobolectricTestRunner::class)
class AppHelpersTest {
    private fun message(block: () -> Unit) = try { block(); null } catch (e: RuntimeException) { "${e.javaClass.simpleName}: ${e.message}" }

    @Test
    fun openVpnEntriesAreInlinedOrEscapedAndQuoted() {
        // A null value gives a line naming the missing key instead of an entry.
        assertEquals("ca file missing in config profile\n", AppHelpers.formatEntry("ca", null))
        // The "[[INLINE]]" prefix is stripped and the value wrapped in <ca> tags; a "[[NAME]]"
        // value is wrapped too but keeps its prefix.
        assertEquals("<ca>\nPEM\n</ca>\n", AppHelpers.formatEntry("ca", "[[INLINE]]PEM"))
        assertEquals("<ca>\n[[NAME]]x\n</ca>\n", AppHelpers.formatEntry("ca", "[[NAME]]x"))
        // A value with nothing to escape is written bare.
        assertEquals("auth plain\n", AppHelpers.formatEntry("auth", "plain"))
        // A space forces quoting, and backslash, quote and newline are escaped as \\, \" and \n.
        assertEquals("auth \"a b\\\\c\\\"d\\n\"\n", AppHelpers.formatEntry("auth", "a b\\c\"d\n"))
        // An empty value is written as two quotes.
        assertEquals("auth \"\"\n", AppHelpers.formatEntry("auth", ""))
    }

    @Test
    fun preconditionsThrowWithGuavasMessages() {
        // The %s is filled from the argument 5.
        assertEquals("IllegalArgumentException: bad 5", message { AppHelpers.checkArgumentInt(5, "bad %s", false) })
        // An index equal to the size is out of range; a negative size is rejected as
        // IllegalArgumentException.
        assertEquals("IndexOutOfBoundsException: index (3) must be less than size (3)", message { AppHelpers.checkElementIndex(3, 3) })
        assertEquals("IllegalArgumentException: negative size: -1", message { AppHelpers.checkElementIndex(0, -1) })
        assertEquals("IndexOutOfBoundsException: index (-1) must not be negative", message { AppHelpers.checkPositionIndex(-1, 3) })
        // Start 2 after end 1 fails even though both are within size 5.
        assertEquals("IndexOutOfBoundsException: end index (1) must not be less than start index (2)",
            message { AppHelpers.checkPositionIndexes(2, 1, 5) })
        // A null message gives the text "null".
        assertEquals("IllegalStateException: null", message { AppHelpers.checkStateMessage(null, false) })
        // "x" becomes the message of the NullPointerException thrown for the null value.
        assertEquals("NullPointerException: x", message { AppHelpers.checkNotNull("x", null) })
    }

    @Test
    fun ceilDivideRoundsUpAndLog2IsExact() {
        // 7/2 = 3.5 rounds up to 4, -7/2 = -3.5 rounds up to -3, and 6/3 is exactly 2.
        assertEquals(listOf(4, -3, 2), listOf(AppHelpers.ceilDivide(7, 2), AppHelpers.ceilDivide(-7, 2), AppHelpers.ceilDivide(6, 3)))
        assertEquals(3, AppHelpers.log2Exact(8))
        // 6 is not a power of two, so the exact log fails; 0 is outside the domain.
        assertEquals("ArithmeticException: mode was UNNECESSARY, but rounding was necessary", message { AppHelpers.log2Exact(6) })
        assertEquals("IllegalArgumentException: x (0) must be > 0", message { AppHelpers.log2Exact(0) })
    }

    @Test
    fun durationsEncodeNanosOrBeyondTheirRangeMillis() {
        // Raw value is nanoseconds shifted left one bit with low bit 0; 3 s is 3,000,000,000 ns.
        assertEquals(3_000_000_000L shl 1, AppHelpers.durationOfInt(3, DurationUnit.SECONDS))
        // 200,000 days is 17,280,000,000,000 ms, or 1.728e19 ns, beyond the Long range, so it is
        // stored as milliseconds with low bit 1.
        assertEquals((17_280_000_000_000L shl 1) + 1, AppHelpers.durationOfLong(200_000, DurationUnit.DAYS))
        // Long.MAX_VALUE ms clamps to the largest millisecond value, Long.MAX_VALUE / 2 =
        // 4611686018427387903.
        assertEquals((4611686018427387903L shl 1) + 1, AppHelpers.durationOfLong(Long.MAX_VALUE, DurationUnit.MILLISECONDS))
    }

    /**
     * Unwraps a ScriptNumber; any other value fails the cast.
     */
    private fun number(v: ScriptValue?) = (v as ScriptNumber).value

    private fun fn(body: (List<ScriptValue?>) -> ScriptValue) = object : ScriptFunction() {
        override fun call(scope: ScriptScope, args: List<ScriptValue?>) = body(args)
    }

    @Test
    fun reduceAndFilterWalkTheArraysElementsSkippingHoles() {
        val scope = ScriptScope { _, arg -> arg }
        // Elements at indices 0, 2 and 3, with a hole at 1 that both walks skip.
        val array = ScriptArray().apply { set(0, ScriptNumber(1.0)); set(2, ScriptNumber(3.0)); set(3, ScriptNumber(4.0)) }
        val minus = fn { ScriptNumber(number(it[0]) - number(it[1])) }
        // Left to right (1 - 3) - 4 = -6; from the right (4 - 3) - 1 = 0; with initial 10, ((10 -
        // 1) - 3) - 4 = 2.
        assertEquals(-6.0, number(AppHelpers.reduceArray(array, scope, arrayListOf(minus), true)), 0.0)
        assertEquals(0.0, number(AppHelpers.reduceArray(array, scope, arrayListOf(minus), false)), 0.0)
        assertEquals(2.0, number(AppHelpers.reduceArray(array, scope, arrayListOf(minus, ScriptNumber(10.0)), true)), 0.0)
        // A ScriptFailure result aborts the reduce, and an empty array with no initial value
        // throws.
        assertEquals("IllegalStateException: Reduce operation failed", message { AppHelpers.reduceArray(array, scope, arrayListOf(fn { ScriptFailure() }), true) })
        assertEquals("IllegalStateException: Empty array with no initial value error", message { AppHelpers.reduceArray(ScriptArray(), scope, arrayListOf(minus), true) })
        val big = fn { ScriptNumber(if (number(it[0]) > 2) 1.0 else 0.0) }
        // Keeps the values above 2, 3 and 4, under their original indices 2 and 3.
        val kept = AppHelpers.filterArray(array, scope, big, null, true)
        assertEquals(listOf(2, 3), kept.elementIndices().asSequence().toList())
        // The other flag arrangement gives index 0, the only element for which big returns 0.
        assertEquals(listOf(0), AppHelpers.filterArray(array, scope, big, true, null).elementIndices().asSequence().toList())
    }

    @Test
    fun okioBuffersAndSocketStreams() {
        // A Buffer read through buffer() yields the bytes written to it.
        assertEquals("abc", Buffer().writeUtf8("abc").let { (it as okio.Source).buffer() }.readUtf8())
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            Socket(server.inetAddress, server.localPort).use { client ->
                AppHelpers.socketSink(client).buffer().apply { writeUtf8("hi") }.flush()
                assertEquals("hi", AppHelpers.socketSource(server.accept()).buffer().readUtf8(2))
            }
        }
    }

    @Test
    fun strippedResponseBodyKeepsOnlyTypeAndLength() {
        val response = Response.Builder().request(Request.Builder().url("http://localhost/").build()).protocol(Protocol.HTTP_1_1)
            .code(200).message("OK").body("secret".toResponseBody("text/plain".toMediaType())).build()
        // The stripped body reports "secret"'s type and its 6-byte length but reads as empty;
        // toResponseBody added charset=utf-8 to the type.
        val body = AppHelpers.stripBody(response).body!!
        assertEquals(listOf("text/plain; charset=utf-8", 6L, ""), listOf(body.contentType().toString(), body.contentLength(), body.string()))
    }

    @Test
    fun setTextIfChangedSetsOnlyAChange() {
        // Counts afterTextChanged callbacks, so it counts actual sets.
        var sets = 0
        val view = TextView(app).apply { text = "abc"; doAfterTextChanged { sets++ } }
        // A StringBuilder with equal content is not a change, so the check compares content, not
        // type.
        AppHelpers.setTextIfChanged(view, StringBuilder("abc"))
        assertEquals(0, sets)
        AppHelpers.setTextIfChanged(view, "abd")
        assertEquals("abd" to 1, view.text.toString() to sets)
    }

    @Test
    fun asLiveDataPublishesTheFlowsValues() {
        val data = AppHelpers.asLiveData(flowOf(1, 2, 3), null, null)
        // LiveData is active only with an observer, so observeForever is what starts collecting
        // the flow.
        data.observeForever {}
        waitFor { data.value == 3 }
    }
}
