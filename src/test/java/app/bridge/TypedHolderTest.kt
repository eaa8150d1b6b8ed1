/*
 * Checks TypedHolder, built from a number, an object or both, in many unrelated roles: push
 * payload fields, cached settings, listeners, work tokens, account checks, statuses, headers, a
 * shared pool, digests, Binder calls, consent codes, WebView glue, wrappers, flings, task results
 * and route ranges. Each test makes its own holders and checks results through their members.
 * Robolectric supplies the application, looper and Binder; the pool test leaves state in
 * SharedResources.INSTANCE.
 */
package app.bridge

import analytics.AnalyticsHost
import analytics.ConsentStatus
import analytics.EventLogger
import android.content.ClipData
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.RemoteException
import android.view.ContentInfo
import android.view.View
import androidx.core.widget.NestedScrollView
import clientimpl.ServiceClient
import com.google.android.gms.internal.measurement.I1_2
import com.google.android.gms.internal.measurement.EventListenerWrapper
import com.google.android.gms.internal.measurement.MeasurementClient
import com.sun.net.httpserver.HttpServer
import coroutines.ContinuationHandle
import events.EventCallback
import files.FileStore
import gmsclient.ParcelableRequest
import gmsclient.ServiceProxy
import headers.HeadersBuilder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import net.IpPrefix
import route.RouteEntry
import rpc.ResourceKey
import rpc.SharedResources
import rpcmeta.Metadata
import status.*
import tasks.PendingTask
import tasks.TaskSource
import transport.ClientStream
import workmodel.WorkId
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.lang.reflect.InvocationHandler

@RunWith(RobolectricTestRunner::class)
class TypedHolderTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun notificationParamsReadLegacyKeysTypesAndLocalizedText() {
        val data = Bundle()
        mapOf("gcm.notification.e" to "1", "gcm.notification.title" to "Hi", "gcm.n.flag" to "TRUE", "gcm.n.count" to "12",
            "gcm.n.bad" to "x", "gcm.n.list" to "[1,\"a\"]", "gcm.n.broken" to "[", "gcm.n.b_loc_key" to "fileSizeSuffix",
            "gcm.n.b_loc_args" to "[\"3\",\"MB\"]", "gcm.n.s_loc_key" to "fileSizeSuffix", "gcm.n.s_loc_args" to "[3]",
            "gcm.n.g_loc_key" to "none", "google.c.a.c_id" to "7", "from" to "s").forEach(data::putString)
        val params = TypedHolder(data)
        assertTrue(TypedHolder.isNotification(data))
        // Legacy gcm.notification. keys are read under the gcm.n. prefix: the value set as
        // gcm.notification.title comes back for gcm.n.title.
        assertEquals("Hi", params.getString("gcm.n.title"))
        // "TRUE" reads as true, so case is ignored; "12" reads false rather than failing.
        assertEquals(listOf(true, false), listOf(params.getBoolean("gcm.n.flag"), params.getBoolean("gcm.n.count")))
        assertEquals(listOf(12, null), listOf(params.getInteger("gcm.n.count"), params.getInteger("gcm.n.bad")))
        assertEquals("a", params.getJSONArray("gcm.n.list").getString(1))
        assertNull(params.getJSONArray("gcm.n.broken"))
        val text = { key: String -> params.getLocalizedString(context.resources, "android", key) }
        // A plain key returns its value; b formats fileSizeSuffix with ["3","MB"] into "3 MB"; s
        // with the numeric args [3] and g with the unknown key none both give null.
        assertEquals(listOf("Hi", "3 MB", null, null), listOf("gcm.n.title", "gcm.n.b", "gcm.n.s", "gcm.n.g").map(text))
        // The gcm. keys are left out of the analytics extras.
        assertEquals(setOf("google.c.a.c_id", "from"), params.copyAnalyticsExtras().keySet())
    }

    @Test
    fun cachedSettingsAreReadAndParsedByVersion() {
        val cache = TypedHolder(FileStore(context.filesDir))
        // No settings file yet gives null rather than an error.
        assertNull(cache.readCachedSettings())
        val file = File(context.filesDir, "com.crashlytics.settings.json")
        file.writeText("{\"settings_version\":3,\"cache_duration\":60,\"features\":{\"collect_reports\":false}}")
        val json = cache.readCachedSettings()
        val parser = TypedHolder(30, timing.TimeSource { 1000L })
        val v3 = parser.parseSettings(json)
        // Version 3 uses cache_duration: 1000 ms + 60 s × 1000 = 61000, with collect_reports false
        // as the file says.
        assertEquals(listOf(61_000L, false), listOf(v3.expiresAtMillis, v3.collectReports))
        val other = parser.parseSettings(JSONObject("{\"settings_version\":2,\"cache_duration\":60}"))
        // Another version ignores cache_duration: 1000 + 3600 × 1000 = 3601000, and reports
        // default to collected.
        assertEquals(listOf(3_601_000L, true), listOf(other.expiresAtMillis, other.collectReports))
        file.writeText("{broken")
        assertNull(cache.readCachedSettings())
    }

    @Test
    fun eventListenerRegistersOnceAndFallsBackToTheClientThread() {
        val registered = mutableListOf<EventListenerWrapper>()
        var calls = 0
        // The client fails the first registration with RemoteException and records each later one.
        val client = MeasurementClient { w -> if (calls++ == 0) throw RemoteException(); registered += w }
        val events = mutableListOf<String>()
        val first = EventCallback { _, name, _, _ -> events += name }
        val holder = TypedHolder(30, client)
        holder.registerEventListener(first)
        val queueRan = CountDownLatch(1)
        // Draining the client's queue waits for the registration retried on the client thread
        // after the failure.
        client.execute { queueRan.countDown() }
        assertTrue(queueRan.await(5, TimeUnit.SECONDS))
        assertEquals(1, registered.size)
        registered[0].onEvent("app", "opened", Bundle(), 1L)
        assertEquals(listOf("opened"), events)
        holder.registerEventListener(first)
        holder.registerEventListener { _, _, _, _ -> }
        // Registering the same callback again adds no wrapper; a new callback adds the second.
        assertEquals(2, registered.size)
    }

    @Test
    fun workTokensAreMadeOnceAndRemovedBySpecInOrder() {
        val tokens = TypedHolder(9)
        val first = tokens.tokenFor(WorkId("a", 0))
        // WorkId equality is by spec id and generation, so an equal id gets the same token object.
        assertSame(first, tokens.tokenFor(WorkId("a", 0)))
        val b = tokens.tokenFor(WorkId("b", 0))
        val a1 = tokens.tokenFor(WorkId("a", 1))
        // removeAll by spec id takes every generation in creation order and leaves b; a second
        // call finds none.
        assertEquals(listOf(first, a1), tokens.removeAll("a"))
        assertEquals(emptyList<Any>(), tokens.removeAll("a"))
        assertSame(b, tokens.remove(WorkId("b", 0)))
        assertNull(tokens.remove(WorkId("b", 0)))
    }

    @Test
    fun accountCheckRetriesThenReadsTheAccountOrGivesTheMessage() {
        val requests = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            requests += ex.requestURI.toString()
            val body = when {
                ex.requestURI.path.endsWith("/bad") -> "{\"username\":\"bad\"}"
                // requests.size is read after adding, so it is 1 and 2 on the first two calls,
                // which get a 500 with no body.
                requests.size < 3 -> null
                else -> "{\"username\":\"bob\",\"expiration_date\":\"2030-01-01\",\"expiration_days\":9," +
                    "\"count_connections\":1,\"limit_connections\":2}"
            }
            ex.sendResponseHeaders(if (body == null) 500 else 200, 0)
            ex.responseBody.use { if (body != null) it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val account = TypedHolder(30, I1_2())
            val user = account.checkAccount(base, "bob", "d1")
            // Three identical requests show checkAccount retried both 500s with the same path and
            // device id.
            assertEquals(List(3) { "/check/bob?deviceId=d1" }, requests)
            assertEquals(listOf("bob", 1, 2, "2030-01-01", 9),
                listOf(user.username, user.countConnections, user.limitConnections, user.expirationDate, user.expirationDays))
            // A 200 answer lacking the account fields fails with a fixed user message and no
            // cause.
            val failure = assertThrows(RuntimeException::class.java) { account.checkAccount(base, "bad", "d1") }
            assertTrue(failure.message!!.startsWith("Não conseguimos carregar os dados."))
            assertNull(failure.cause)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun statusBoxKeepsFinalAndEqualLevelsAndRefusesUnknownStatuses() {
        val box = TypedHolder(20)
        assertSame(EmptyStatus.INSTANCE, box.currentStatus())
        val two = LeveledStatus(2)
        box.updateStatus(two)
        // An equal level does not replace: the box keeps the first LeveledStatus(2), and a lower
        // one doesn't replace it either.
        box.updateStatus(LeveledStatus(2))
        box.updateStatus(LeveledStatus(1))
        assertSame(two, box.currentStatus())
        val end = FinalStatus(3)
        box.updateStatus(end)
        // Once FinalStatus is in place even level 9 is ignored.
        box.updateStatus(LeveledStatus(9))
        assertSame(end, box.currentStatus())
        val odd = TypedHolder(20)
        // A Status subclass the box doesn't know is accepted as the first update, but any update
        // after it throws NoMatchException.
        odd.updateStatus(object : Status(0) {})
        assertThrows(coroutines.NoMatchException::class.java) { odd.updateStatus(two) }
    }

    @Test
    fun headersStartTheStreamOnItsPathAndAPayloadGoesAsGet() {
        val metadata = Metadata().apply { put("te", "trailers") }
        val post = ClientStream("app.Svc/Get")
        TypedHolder(30, post).writeHeaders(metadata, null)
        // Without a payload the method stays POST and the path is the full method name with a
        // leading slash.
        assertArrayEquals(arrayOf(":method", "POST", ":path", "/app.Svc/Get", "te", "trailers"), post.state.requestHeaders)
        val get = ClientStream("app.Svc/Get")
        TypedHolder(30, get).writeHeaders(metadata, byteArrayOf(-5, -1))
        assertTrue(get.useGet)
        // A payload switches the stream to GET and goes into the path's query; only the four
        // pseudo-header entries are compared.
        assertArrayEquals(arrayOf(":method", "GET", ":path", "/app.Svc/Get?-_8="), get.state.requestHeaders.copyOf(4))
    }

    @Test
    fun sharedPoolHandsOutOneInstanceAndDestroysItASecondAfterTheLastRelease() {
        val closed = mutableListOf<Any>()
        val key = object : ResourceKey {
            override fun create() = Any()
            override fun close(instance: Any) { synchronized(closed) { closed += instance } }
        }
        val pool = TypedHolder(30, key)
        val one = pool.acquire()
        // Another number with the same key gets the same instance: the pool is keyed by the
        // ResourceKey object in SharedResources.INSTANCE.
        assertSame(one, TypedHolder(31, key).acquire())
        assertThrows(IllegalArgumentException::class.java) { pool.release(Any()) }
        pool.release(one)
        pool.release(one)
        // Two acquires, two releases: refCount is 0, so a third release throws.
        assertThrows(IllegalStateException::class.java) { pool.release(one) }
        Thread.sleep(200)
        // After 200 ms the destroy hasn't run, so acquiring takes the same instance back and that
        // destroy leaves it open.
        assertSame(one, pool.acquire())
        pool.release(one)
        Thread.sleep(1500)
        // After 1500 ms the destroy has closed the instance once and removed its entry; the next
        // acquire creates a new one.
        assertEquals(listOf(one), synchronized(closed) { closed.toList() })
        assertNull(SharedResources.INSTANCE.entries[key])
        assertNotSame(one, pool.acquire())
    }

    @Test
    fun digestCopiesOnlyAsManyBytesAsAskedAndCountsUp() {
        val digest = TypedHolder(30, MessageDigest.getInstance("SHA-256"))
        digest.update("abc".toByteArray())
        val out = ByteArray(16)
        // A 16-byte buffer gets only the first 16 of SHA-256's 32 digest bytes.
        digest.doFinal(out)
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("abc".toByteArray()).copyOf(16), out)
        assertThrows(IndexOutOfBoundsException::class.java) { digest.doFinal(ByteArray(digest.digestLength + 1)) }
        val counter = TypedHolder(15)
        repeat(2) { counter.increment() }
        // The counter kept as value is an AtomicLong raised once per increment.
        assertEquals(2L, (counter.value as AtomicLong).get())
    }

    @Test
    fun oneWayBinderCallsSendTheirCodeAndRequest() {
        val seen = mutableListOf<String>()
        val remote = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("svc")
                if (code == 2 && seen.size > 2) throw RemoteException()
                // Records code, flags, whether a reply parcel was passed, and for code 1 the
                // bundle's k when a 1 marker precedes it.
                seen += "$code/$flags/${reply == null}/" + if (code == 1 && data.readInt() == 1) data.readBundle()!!.getString("k") else "-"
                return true
            }
        }
        val source = TaskSource().apply { setResult("pending") }
        // accept sends code 1 one-way (flag 1, no reply) with the request bundle, then sets the
        // source's result to null.
        TypedHolder(30, ParcelableRequest(Bundle().apply { putString("k", "v") })).accept(ServiceClient(remote, "svc"), source)
        assertNull(source.result)
        TypedHolder(30, null).accept(ServiceClient(remote, "svc"), TaskSource())
        val notifier = TypedHolder(30, ServiceProxy(remote, "svc"))
        notifier.notifyRemote()
        // The second notify meets the thrown RemoteException; the holder doesn't pass it on, so
        // only the first code 2 call is recorded.
        notifier.notifyRemote()
        assertEquals(listOf("1/1/true/v", "1/1/true/-", "2/1/true/-"), seen)
    }

    @Test
    fun errorsAreLoggedOnlyWithAnEmptyIndexAndConsentCodesGiveTheirStatusElseUninitialized() {
        assertEquals(ConsentStatus.DENIED, TypedHolder.fromConsentCode("0").value)
        assertEquals(ConsentStatus.GRANTED, TypedHolder.fromConsentCode("1").value)
        // Only "0" and "1" map to a status; null, empty, multi-digit and other text give
        // UNINITIALIZED.
        for (code in listOf(null, "", "10", "x")) assertEquals(ConsentStatus.UNINITIALIZED, TypedHolder.fromConsentCode(code).value)
        val logged = mutableListOf<String>()
        val logger = TypedHolder(30, EventLogger(AnalyticsHost()) { origin, name, params, _ -> logged += "$origin $name ${params.getString("e")}" })
        // An empty index logs the error as event _err from origin auto; a non-empty one throws and
        // logs nothing.
        logger.logError("", "x", Bundle().apply { putString("e", "boom") })
        assertThrows(IllegalStateException::class.java) { logger.logError("1", "x", Bundle()) }
        assertEquals(listOf("auto _err boom"), logged)
    }

    @Test
    fun providerFactoryGivesTheGlueFeaturesAndStatics() {
        // Dynamic-proxy handlers answer each call by method name; the statics handler returns v1
        // for getVariationsHeader.
        val statics = InvocationHandler { _, m, _ -> if (m.name == "getVariationsHeader") "v1" else null }
        val glue = InvocationHandler { _, m, _ ->
            when (m.name) { "getSupportedFeatures" -> arrayOf("PROXY_OVERRIDE"); "getStatics" -> statics; else -> null }
        }
        val factory = TypedHolder(30, BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebViewProviderFactoryBoundaryInterface::class.java, glue))
        assertArrayEquals(arrayOf("PROXY_OVERRIDE"), factory.supportedFeatures)
        // statics wraps the handler returned by getStatics, so this call reaches it.
        assertEquals("v1", factory.statics.variationsHeader)
        assertNull(factory.webkitToCompatConverter)
    }

    @Test
    fun contentInfoIsWrappedAndHeaderListsPrintAsLines() {
        val clip = ClipData.newPlainText("l", "text")
        val info = ContentInfo.Builder(clip, ContentInfo.SOURCE_CLIPBOARD).setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT).build()
        val wrapper = TypedHolder(info)
        assertEquals(listOf(clip, ContentInfo.SOURCE_CLIPBOARD, ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, info),
            listOf(wrapper.clip, wrapper.source, wrapper.flags, wrapper.wrapped))
        assertEquals("ContentInfoCompat{$info}", wrapper.toString())
        val builder = HeadersBuilder().apply { namesAndValues.addAll(listOf("a", "1", "b", "2", "c")) }
        val headers = TypedHolder(builder)
        builder.namesAndValues.addAll(listOf("d", "4"))
        // The unpaired c is dropped, and d, 4 added to the builder later don't appear, so the
        // holder read the list when it was made.
        assertEquals("a: 1\nb: 2\n", headers.toString())
    }

    @Test
    fun flingMovesTheViewUntilStopped() {
        val view = NestedScrollView(context)
        view.addView(View(context).apply { minimumHeight = 100_000 })
        // A 100 by 100 view over a 100000-tall child leaves room to scroll far.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 100, 100)
        val target = TypedHolder(30, view)
        assertFalse(target.startDifferentialMotionFling(0f))
        assertTrue(target.startDifferentialMotionFling(5000f))
        // Advances the main looper 100 ms, lets the scroller step, and reads the offset.
        val frame = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); view.computeScroll(); view.scrollY }
        assertTrue(frame() > 0)
        target.stopDifferentialMotionFling()
        // After stop, another frame leaves the offset where it was.
        assertEquals(view.scrollY, frame())
        assertTrue(target.scaledScrollFactor < 0)
    }

    @Test
    fun completedTaskResumesWithResultFailureOrCancels() {
        fun task(result: Any?, exception: Exception?, canceled: Boolean) = object : PendingTask {
            override fun getException() = exception
            override fun isCanceled() = canceled
            override fun getResult() = result
        }
        fun await(task: PendingTask) = runBlocking {
            // The holder resumes the suspended continuation from the task's outcome.
            suspendCancellableCoroutine<Any?> { TypedHolder(30, ContinuationHandle(it)).onTaskComplete(task) }
        }
        assertEquals("r", await(task("r", null, false)))
        val failure = IllegalStateException("f")
        // An exception wins over the cancelled flag: the task's own exception is thrown.
        assertSame(failure, assertThrows(IllegalStateException::class.java) { await(task(null, failure, true)) })
        // Cancelled with no exception cancels the coroutine.
        assertThrows(CancellationException::class.java) { await(task(null, null, true)) }
    }

    @Test
    fun routeRangesFilterAndResolveToTheIncludedPieces() {
        val holder = TypedHolder(6)
        // The holder's value is the sorted set the ranges go into.
        @Suppress("UNCHECKED_CAST") val ranges = holder.value as java.util.TreeSet<RouteEntry>
        ranges += listOf(RouteEntry(IpPrefix(1, "128.0.0.0", 2), true), RouteEntry(IpPrefix(3, "192.1.2.3", 2), false),
            RouteEntry(IpPrefix(8, "200.0.0.0", 2), true))
        assertEquals("[192.0.0.0/3]", holder.filterRanges(false).toString())
        assertEquals("[128.0.0.0/2, 200.0.0.0/8, 224.0.0.0/3]", holder.resolveIncludedRanges().toString())
        // Resolving leaves the set itself unchanged.
        assertEquals(3, ranges.size)
    }
}
