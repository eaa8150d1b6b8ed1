package model

/** The app's remote settings or texts by key, each value wrapped in a ConfigItem. */
class ConfigMap(private val items: Map<String, Any?>) {
    operator fun get(key: String): ConfigItem? = if (items.containsKey(key)) ConfigItem(items[key]) else null

    /** The item under key, or one that holds the default. */
    fun getOrDefault(key: String, default: Any?): ConfigItem = get(key) ?: ConfigItem(default)
}
