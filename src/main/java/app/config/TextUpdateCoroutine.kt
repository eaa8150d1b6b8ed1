package app.config

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * When an app text update is reported, this loads the texts off the main thread, rejects an empty
 * list, saves them, then republishes the string resources and an update event.
 */
internal class TextUpdateCoroutine(
    private val viewModel: AppModel,
    private val name: String
) {
    suspend operator fun invoke() {

        // Like the config check, a failure here escapes the try to the caller.
        val hasUpdate = withContext(Dispatchers.IO) {
            viewModel.checkAppTextUpdate(name)
        }

        if (!hasUpdate) return

        try {
            val texts = withContext(Dispatchers.IO) {
                viewModel.loadAppTexts(name)
            }

            // This throw lands in the catch below, so nothing is saved or published for an empty
            // list.
            if (texts.isEmpty()) {
                throw IllegalArgumentException("Text list must not be empty.")
            }

            withContext(Dispatchers.IO) {
                viewModel.saveAppTexts(texts)
            }

            viewModel.stringsLiveData.value = viewModel.repository.stringResources()
            viewModel.eventLiveData.value = LiveEvent("LBL_APP_TEXT_UPDATED")

        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
