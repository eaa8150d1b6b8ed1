package app.config

import android.webkit.JavascriptInterface
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import category.LocalCategoryRepository
import category.RemoteCategoryRepository
import cdn.LocalCdnRepository
import cdn.RemoteCdnRepository
import configuration.LocalConfigRepository
import configuration.RemoteConfigRepository
import filter.ConfigFilter
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Config
import org.json.JSONArray
import org.json.JSONObject

class ConfigViewModel(
    val localCategoryRepository: LocalCategoryRepository,
    val remoteCategoryRepository: RemoteCategoryRepository,
    val localConfigRepository: LocalConfigRepository,
    val remoteConfigRepository: RemoteConfigRepository,
    val localCdnRepository: LocalCdnRepository,
    val remoteCdnRepository: RemoteCdnRepository,
    val configFilter: ConfigFilter,
    name: String
) : ViewModel() {

    // LiveData for configuration and categories
    val cdnNamesLiveData = MutableLiveData<List<String>>()
    // The saved choice from the start; applyConfigId and a config update change it.
    val configLiveData = MutableLiveData(localConfigRepository.getCurrentConfig())
    val categoriesLiveData = MutableLiveData<List<Any>?>()
    val configItemsLiveData = MutableLiveData<List<Any>?>()
    val messageLiveData = MutableLiveData<LiveEvent<String?>>()
    val dialogLiveData = MutableLiveData<LiveEvent<String?>>()
    val loadingLiveData = MutableLiveData<Boolean?>()
    val toastLiveData = MutableLiveData<LiveEvent<String>>()

    val errorLiveData = MutableLiveData<LiveEvent<String>>()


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
        this.localConfigRepository.mmkv.encode("config", json)
    }

    // Clears the cached configuration, category and CDN data
    fun clearCache() {
        this.configLiveData.value = null
        this.configItemsLiveData.value = null
        val mmkv = this.localConfigRepository.mmkv
        // Removes the keys written by refreshConfig and applyConfigId.
        mmkv.removeValueForKey("config")
        mmkv.removeValueForKey("current_config_id")
        mmkv.removeValueForKey("config_version")

        this.categoriesLiveData.value = null
        this.localCategoryRepository.mmkv.removeValueForKey("categories")

        // CDN names are emptied rather than nulled, since that field's type is non-null.
        this.cdnNamesLiveData.value = emptyList()
        this.localCdnRepository.mmkv.removeValueForKey("cdns")
    }
    
    // Loads the stored categories, falling back to the "content" array of the fallback source
    fun loadCategoriesFromCache() {
        val cached = try {
            val jsonStr = this.localCategoryRepository.mmkv.decodeString("categories")
            LocalCategoryRepository.parseCategories(JSONArray(jsonStr))
        } catch (primaryError: Throwable) {
            try {
                val jsonArray = this.localCategoryRepository.fallbackSource.read().getJSONArray("content")
                LocalCategoryRepository.parseCategories(jsonArray)
            } catch (fallbackError: Throwable) {
                // If the fallback also fails, an empty list is published instead of an error.
                emptyList()
            }
        }

        this.categoriesLiveData.value = cached
    }
    
    // Publishes the names of the stored CDN entries
    fun publishCdnNames() {
        val cdns = this.localCdnRepository.getCdns()
        // Names come from the stored CDN entries, not from the category repository.
        val names = cdns.map { it.name }
        cdnNamesLiveData.value = names
    }
    
    // Applies the configuration filter and publishes the visible list of configuration items
    fun publishConfigItems() {
        val configs = this.localConfigRepository.getConfigList()
        val filtered = this.configFilter.filter(configs)
        this.configItemsLiveData.value = filtered
    }

    // Stores the selected configuration ID and republishes the current configuration
    fun applyConfigId(configId: Int) {
        try {
            // Saved first, so a failure later in this block still leaves the new ID stored.
            localConfigRepository.mmkv.encode("current_config_id", configId.toString())
            val config = localConfigRepository.getCurrentConfig()
            configLiveData.value = config
            messageLiveData.value = LiveEvent(null)
            dialogLiveData.value = LiveEvent(null)
            configItemsLiveData.value = configItemsLiveData.value
        } catch (e: Exception) {
            // An exception without a message is dropped silently; nothing is sent on
            // errorLiveData.
            val msg = e.message ?: return
            errorLiveData.value = LiveEvent(msg)
        }
    }

    /** The web panel page's view of the published configs: [{id, name, mode, selected}]. */
    @JavascriptInterface
    fun getConfigs(): String = JSONArray(configItemsLiveData.value.orEmpty().map {
        (it as Config).let { config ->
            JSONObject().put("id", config.id).put("name", config.name).put("mode", config.mode)
                .put("selected", config.id == configLiveData.value?.id)
        }
    }).toString()

    /** The page's choice of a config (the page calls on a background thread). */
    @JavascriptInterface
    fun chooseConfig(configId: Int) {
        viewModelScope.launch(Dispatchers.Main) { applyConfigId(configId) }
    }

    fun loadCategoryList(name: String) = remoteCategoryRepository.getCategories(name)

    fun checkConfigUpdate(name: String) =
        remoteConfigRepository.hasUpdate(name, localConfigRepository.mmkv.decodeString("config_version"))

    fun loadCdns(name: String) = remoteCdnRepository.getCdns(name)

    // At start-up the app's config is brought up to date and its CDN list loaded. The update check
    // throws to its caller, so a failure there ends up in the log.
    init {
        val logError = CoroutineExceptionHandler { _, e -> e.printStackTrace() }
        viewModelScope.launch(logError) { ConfigUpdateCoroutine(this@ConfigViewModel, name)() }
        viewModelScope.launch(logError) { CdnLoadCoroutine(this@ConfigViewModel, name)() }
    }
}

// Fetches the app's config list; the version it comes with is stored for the next update check.
private fun loadConfigEncoded(viewModel: ConfigViewModel, name: String): String {
    val reply = viewModel.remoteConfigRepository.getConfig(name)
    viewModel.localConfigRepository.mmkv.encode("config_version", reply.getString("version"))
    return reply.getJSONArray("content").toString()
}
