package app.config

import androidx.lifecycle.B_2
import androidx.lifecycle.ViewModel
import category.LocalCategoryRepository
import category.RemoteCategoryRepository
import cdn.LocalCdnRepository
import cdn.RemoteCdnRepository
import configuration.LocalConfigRepository
import configuration.RemoteConfigRepository
import filter.ConfigFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.Config
import org.json.JSONArray

class ConfigViewModel(
    val localCategoryRepository: LocalCategoryRepository,
    val remoteCategoryRepository: RemoteCategoryRepository,
    val localConfigRepository: LocalConfigRepository,
    val remoteConfigRepository: RemoteConfigRepository,
    val localCdnRepository: LocalCdnRepository,
    val remoteCdnRepository: RemoteCdnRepository,
    val configFilter: ConfigFilter
) : ViewModel() {

    // LiveData for configuration and categories
    val categoryNamesLiveData = B_2<List<String>>()
    val configLiveData = B_2<Config?>()
    val categoriesLiveData = B_2<List<Any>?>()
    val itemNamesLiveData = B_2<List<Any>?>()
    val messageLiveData = B_2<LiveEvent<String?>>()
    val dialogLiveData = B_2<LiveEvent<String?>>()
    val loadingLiveData = B_2<Boolean?>()
    val toastLiveData = B_2<LiveEvent<String>>()

    val errorLiveData = B_2<LiveEvent<String>>()


    suspend fun refreshCategories(name: String) {

        val list = withContext(Dispatchers.IO) {
            loadCategoryList(name)
        }

        // Loading runs on the IO dispatcher; saving runs on the caller's dispatcher.
        this.localCategoryRepository.saveCategories(list)
    }

    suspend fun refreshConfig(name: String) {

        val json = withContext(Dispatchers.IO) {
            loadConfigEncoded(this@ConfigViewModel, name)
        }

        // Stored under the "config" key, which clearCache removes.
        this.localConfigRepository.mmkv.d("config", json)
    }

    // Clears the cached configuration, category and CDN data
    fun clearCache() {
        this.configLiveData.i(null)
        this.itemNamesLiveData.i(null)
        val mmkv = this.localConfigRepository.mmkv
        // Removes the keys written by refreshConfig and applyConfigId.
        mmkv.f("config")
        mmkv.f("current_config_id")
        mmkv.f("config_version")

        this.categoriesLiveData.i(null)
        this.localCategoryRepository.mmkv.f("categories")

        // Category names are emptied rather than nulled, since that field's type is non-null.
        this.categoryNamesLiveData.i(emptyList())
        this.localCdnRepository.mmkv.f("cdns")
    }
    
    // Loads the stored categories, falling back to the "content" array of the fallback source
    fun loadCategoriesFromCache() {
        val cached = try {
            val jsonStr = this.localCategoryRepository.mmkv.a("categories")
            LocalCategoryRepository.parseCategories(JSONArray(jsonStr))
        } catch (primaryError: Throwable) {
            try {
                val source = this.localCategoryRepository.fallbackSource
                val jsonArray = source.read().getJSONArray("content")
                LocalCategoryRepository.parseCategories(jsonArray)
            } catch (fallbackError: Throwable) {
                // If the fallback also fails, an empty list is published instead of an error.
                emptyList()
            }
        }

        this.categoriesLiveData.i(cached)
    }
    
    // Publishes the names of the stored CDN entries
    fun publishCategoryNames() {
        val uiData = this.localCdnRepository.getCdns()
        // Names come from the stored CDN entries, not from the category repository.
        val names = uiData.map { it.name }
        categoryNamesLiveData.i(names)
    }
    
    // Applies the configuration filter and publishes the visible list of configuration items
    fun publishConfigItems() {
        val config = this.localConfigRepository.getConfigList()
        val filtered = this.configFilter.filter(config)
        this.itemNamesLiveData.i(filtered)
    }

    // Stores the selected configuration ID and republishes the current configuration
    fun applyConfigId(configId: Int) {
        try {
            // Saved first, so a failure later in this block still leaves the new ID stored.
            localConfigRepository.mmkv.d("current_config_id", configId.toString())
            val config = localConfigRepository.getCurrentConfig()
            configLiveData.i(config)
            messageLiveData.i(LiveEvent(null))
            dialogLiveData.i(LiveEvent(null))
            itemNamesLiveData.i(itemNamesLiveData.d())
        } catch (e: Exception) {
            // An exception without a message is dropped silently; nothing is sent on
            // errorLiveData.
            val msg = e.message ?: return
            errorLiveData.i(LiveEvent(msg))
        }
    }
}
