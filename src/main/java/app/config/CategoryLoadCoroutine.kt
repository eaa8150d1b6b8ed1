package app.config

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CategoryLoadCoroutine(
    private val categoryViewModel: ConfigViewModel,
    private val name: String
) {

    suspend operator fun invoke() {

        try {
            val uiData = withContext(Dispatchers.IO) {
                categoryViewModel.loadCategoryItems(name)
            }

            // Saved only after a successful load; any exception skips both saving and publishing
            // names.
            categoryViewModel.localCdnRepository.saveCdns(uiData)

            categoryViewModel.categoryNamesLiveData.value = uiData.map { it.name }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
