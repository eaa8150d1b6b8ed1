/*
 * Exercises ConfigViewModel against a local BackendServer. The MMKV store and the model both come
 * from the app's Koin graph. Each test seeds or reads store keys such as "config", "categories",
 * "cdns", "config_version" and "current_config_id", then checks the model's LiveData, so the store
 * and the published values are verified together. Start-up work runs once the model is resolved,
 * and ConfigUpdateCoroutine and CdnLoadCoroutine are also invoked directly with runBlocking to
 * rerun one step. Closing the backend before resolving the model makes its network steps fail,
 * which leaves only the seeded store in play.
 */
package app.config

import backend.BackendServer
import category.Category
import cdn.Cdn
import com.quatanix.presentation.ui.useBackend
import com.tencent.mmkv.MMKV
import com.velrifen.service.waitFor
import java.io.IOException
import kotlinx.coroutines.runBlocking
import model.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The app (Koin from App) pointed at the backend stand-in; its models start their coroutines. */
@RunWith(RobolectricTestRunner::class)
class ConfigViewModelTest {
    private val backend = BackendServer()
    /**
     * A getter, so each use asks Koin again rather than holding an instance.
     */
    private val store get() = GlobalContext.get().get<MMKV>()
    /**
     * Resolving the model starts its start-up coroutines, so whatever a test writes to the store
     * before this access is what start-up sees; tests copy it into a local val before reusing it.
     */
    private val viewModel get() = GlobalContext.get().get<ConfigViewModel>()
    /**
     * The CDN entries the backend is expected to serve; their names are what cdnNamesLiveData
     * should end up holding.
     */
    private val edges = listOf(Cdn("Edge 1", "127.0.0.1"), Cdn("Edge 2", "::1"))

    @Before
    fun pointAppAtBackend() = useBackend(backend)

    @After
    fun stopBackend() = backend.close()

    @Test
    fun startUpTakesANewerConfigAndOnlyANewerOne() {
        // Seeded before the model is resolved, so start-up restores id 2 and the config published
        // after the update is V2Ray.
        store.encode("current_config_id", "2")
        val vm = viewModel
        // Blocks until start-up's update posts its toast, which marks the update as finished.
        waitFor { vm.toastLiveData.value != null }
        assertEquals("LBL_CONFIG_UPDATED", vm.toastLiveData.value?.getContentIfNotHandled())
        // The stored version is now the server's, which the second update below compares against.
        assertEquals("1.4.0", store.decodeString("config_version"))
        assertEquals(listOf(Category(1, "Standard"), Category(2, "Gaming")), vm.categoriesLiveData.value)
        assertEquals(3, vm.configItemsLiveData.value?.size)
        assertEquals(Config(2, "V2Ray", "V2RAY"), vm.configLiveData.value)

        // Emptying the stored categories leaves a visible trace if a second update were applied.
        store.encode("categories", "[]")
        val toast = vm.toastLiveData.value
        // Reruns the update against the same server; the stored version equals the served one, so
        // nothing is newer.
        runBlocking { ConfigUpdateCoroutine(vm, "VPN")() }
        // The same toast object, not just equal content, shows no new toast was posted.
        assertSame(toast, vm.toastLiveData.value)
        assertEquals("[]", store.decodeString("categories"))
    }

    @Test
    fun cdnLoadSavesTheItemsAndPublishesTheirNamesAndAFailedOneKeepsTheStore() {
        val vm = viewModel
        // Start-up's CDN load is done once the names match.
        waitFor { vm.cdnNamesLiveData.value == listOf("Edge 1", "Edge 2") }
        assertEquals(edges, vm.localCdnRepository.getCdns())

        // With the server gone, the next load fails but returns normally, unlike the config update
        // in the last test.
        backend.close()
        runBlocking { CdnLoadCoroutine(vm, "VPN")() }
        // A failed load leaves both the saved items and the published names as they were.
        assertEquals(edges, vm.localCdnRepository.getCdns())
        assertEquals(listOf("Edge 1", "Edge 2"), vm.cdnNamesLiveData.value)
    }

    @Test
    fun cacheRepublishesTheStoreAndClearCacheEmptiesIt() {
        // Closed first so start-up finds no server and works only from the seeded store.
        backend.close()
        store.encode("categories", """[{"id":7,"name":"Stored"}]""")
        store.encode("config", """[{"id":1,"name":"A","mode":"SSH_DIRECT"},{"id":2,"name":"B","mode":"PPTP"}]""")
        store.encode("cdns", """[{"name":"Edge","address":"::1"}]""")
        store.encode("config_version", "1.0")
        store.encode("current_config_id", "2")
        val vm = viewModel
        assertEquals(Config(2, "B", "PPTP"), vm.configLiveData.value) // the saved choice, from the start
        vm.loadCategoriesFromCache()
        vm.publishConfigItems()
        vm.publishCdnNames()
        // Selecting a config writes its id to the store and publishes the matching entry.
        vm.applyConfigId(1)
        assertEquals(listOf(Category(7, "Stored")), vm.categoriesLiveData.value)
        // Two configs are stored but only A is published, so the published list is not the stored
        // list copied as is.
        assertEquals(listOf(Config(1, "A", "SSH_DIRECT")), vm.configItemsLiveData.value)
        assertEquals(listOf("Edge"), vm.cdnNamesLiveData.value)
        assertEquals("1", store.decodeString("current_config_id"))
        assertEquals(Config(1, "A", "SSH_DIRECT"), vm.configLiveData.value)

        // Removes every key seeded above and resets the LiveData.
        vm.clearCache()
        for (key in listOf("config", "current_config_id", "config_version", "categories", "cdns")) {
            assertNull(key, store.decodeString(key))
        }
        assertNull(vm.configLiveData.value)
        assertNull(vm.configItemsLiveData.value)
        assertNull(vm.categoriesLiveData.value)
        // The names list is reset to an empty list rather than null, unlike the other three
        // values.
        assertEquals(emptyList<String>(), vm.cdnNamesLiveData.value)
    }

    @Test
    fun brokenStoredCategoriesFallBackToTheBundledOnes() {
        backend.close()
        // Unparseable JSON in place of the categories list.
        store.encode("categories", "{not json")
        val vm = viewModel
        vm.loadCategoriesFromCache()
        // Falls back to the single bundled category instead of throwing or publishing null.
        assertEquals(listOf(Category(1, "Standard")), vm.categoriesLiveData.value)
    }

    @Test
    fun anUnknownConfigIdIsStoredWithNoConfigAndAnErrorGoesToErrorLiveData() {
        backend.close()
        val vm = viewModel
        store.encode("config", """[{"id":1,"name":"A","mode":"SSH_DIRECT"}]""")
        // Id 9 matches no stored config; it is still saved, the config becomes null and no error
        // is raised.
        vm.applyConfigId(9)
        assertEquals("9", store.decodeString("current_config_id"))
        assertNull(vm.configLiveData.value)
        assertNull(vm.errorLiveData.value)

        // With the config list unparseable, the id is still saved but the parse failure is
        // published as a non-empty error message.
        store.encode("config", "{broken")
        vm.applyConfigId(1)
        assertEquals("1", store.decodeString("current_config_id"))
        assertEquals(true, vm.errorLiveData.value?.getContentIfNotHandled()?.isNotEmpty())
    }

    @Test
    fun anUpdateCheckThatThrowsReachesTheCallerAndChangesNothing() {
        backend.close()
        val vm = viewModel
        store.encode("config", "[]")
        // With the server closed, the update's IOException propagates out of the coroutine to the
        // caller.
        assertThrows(IOException::class.java) { runBlocking { ConfigUpdateCoroutine(vm, "VPN")() } }
        // The stored list and the toast are untouched, so a failed check leaves no partial state.
        assertEquals("[]", store.decodeString("config"))
        assertNull(vm.toastLiveData.value)
    }
}
