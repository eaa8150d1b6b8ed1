package configuration

import api.BackendClient
import model.ConfigMap
import org.json.JSONObject

class RemoteConfigRepository(private val backend: BackendClient) {
    /** Whether the backend holds a newer config for the app than version (null: none stored). */
    fun hasUpdate(name: String, version: String?) =
        backend.get("config/check", "app" to name, "version" to (version ?: "")).getBoolean("update")

    /** The app's config: its "version" and its list of configs, "content". */
    fun getConfig(name: String) = backend.get("config", "app" to name)

    /** The app's settings (APP_* keys). */
    fun getSettings(name: String): ConfigMap {
        val content = backend.get("settings", "app" to name).getJSONObject("content")
        return ConfigMap(content.keys().asSequence().associateWith { content.get(it).takeIf { v -> v != JSONObject.NULL } })
    }
}
