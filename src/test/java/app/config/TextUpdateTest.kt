/*
 * Checks AppModel's text update against a local BackendServer's text service. appModel points the
 * Koin-built app at the given backend and then resolves AppModel, which starts its start-up
 * update. One test checks that newer texts are stored with their version and announced by an
 * event. The other serves a newer version with no texts and checks that the stored texts, version
 * and event stay as they were.
 */
package app.config

import app.text.Text
import backend.BackendServer
import com.quatanix.presentation.ui.useBackend
import com.velrifen.service.waitFor
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** AppModel from the app's Koin, its text_service setting pointed at the backend stand-in's gRPC service. */
@RunWith(RobolectricTestRunner::class)
class TextUpdateTest {
    /**
     * Order matters: useBackend must run before AppModel is resolved, because resolving it starts
     * the update that contacts the backend.
     */
    private fun appModel(backend: BackendServer): AppModel {
        useBackend(backend)
        return GlobalContext.get().get()
    }

    @Test
    fun startUpTakesNewerTextsFromTheTextService() = BackendServer().use { backend ->
        val model = appModel(backend)
        // Waits for the start-up update to post its event.
        waitFor { model.eventLiveData.value != null }
        assertEquals("LBL_APP_TEXT_UPDATED", model.eventLiveData.value?.getContentIfNotHandled())
        assertEquals("Textos atualizados", model.stringsLiveData.value?.getOrDefault("LBL_APP_TEXT_UPDATED", "")?.value)
        // The stored version becomes the served one, 3.
        assertEquals(3L, model.repository.version())
    }

    @Test
    fun anEmptyTextListChangesNothing() {
        // The data folder's texts.json serves version 9 with an empty texts map to the server
        // built below.
        val data = Files.createTempDirectory("texts")
        Files.writeString(data.resolve("texts.json"), """{"VPN": {"version": 9, "texts": {}}}""")
        BackendServer(0, data).use { backend ->
            GlobalContext.get().get<app.text.LocalTextRepository>()
                .saveTexts(listOf(Text.newBuilder().setLabel("LBL_A").setText("a").build()), 1)
            val model = appModel(backend)
            // Reruns the update directly; version 9 is newer than 1, yet the empty list is not
            // applied.
            runBlocking { TextUpdateCoroutine(model, "VPN")() }
            // Version, text and event all stay as before the update.
            assertEquals(1L, model.repository.version())
            assertEquals("a", model.stringsLiveData.value?.get("LBL_A")?.value)
            assertNull(model.eventLiveData.value)
        }
    }
}
