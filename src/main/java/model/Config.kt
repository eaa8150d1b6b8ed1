package model

import org.json.JSONArray

/** One VPN configuration of the app's config list. */
data class Config(val id: Long, val name: String, val mode: String) {
    companion object {
        fun parseList(array: JSONArray): List<Config> = (0 until array.length()).map {
            val item = array.getJSONObject(it)
            Config(item.getLong("id"), item.getString("name"), item.getString("mode"))
        }
    }
}
