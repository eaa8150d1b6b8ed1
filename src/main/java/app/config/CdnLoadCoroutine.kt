/*
 * Fetches the CDN list for the given name on the IO dispatcher, stores it and publishes its names;
 * any failure is only printed.
 */
package app.config

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CdnLoadCoroutine(
    private val configViewModel: ConfigViewModel,
    private val name: String
) {

    suspend operator fun invoke() {

        try {
            val cdns = withContext(Dispatchers.IO) {
                configViewModel.loadCdns(name)
            }

            configViewModel.localCdnRepository.saveCdns(cdns)

            // This runs back in the launching context, off the IO block, since setting value needs
            // the main thread.
            configViewModel.cdnNamesLiveData.value = cdns.map { it.name }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
