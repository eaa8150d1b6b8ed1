/*
 * When the remote side reports a config update, this refreshes categories and config into storage,
 * then republishes them with the current config, CDN names and a toast event.
 */
package app.config

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConfigUpdateCoroutine(
    private val configViewModel: ConfigViewModel,
    private val name: String
) {

    suspend operator fun invoke() {

        // This check sits outside the try, so its exception reaches the launching coroutine's
        // handler.
        val hasUpdate = withContext(Dispatchers.IO) {
            configViewModel.checkConfigUpdate(name)
        }

        if (!hasUpdate) return

        try {
            // Both refreshes write storage first, because the cache reads below read what they
            // store.
            configViewModel.refreshCategories(name)
            configViewModel.refreshConfig(name)
            configViewModel.loadCategoriesFromCache()
            configViewModel.publishConfigItems()
            val config = configViewModel.localConfigRepository.getCurrentConfig()
            configViewModel.configLiveData.value = config
            configViewModel.publishCdnNames()
            configViewModel.toastLiveData.value = LiveEvent("LBL_CONFIG_UPDATED")

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
