package configuration

import com.tencent.mmkv.MMKV
import model.Config
import org.json.JSONArray

/** The config list kept in the local store under "config", and the selected one's id. */
class LocalConfigRepository(val mmkv: MMKV) {
    fun getConfigList(): List<Config> = mmkv.decodeString("config")?.let { Config.parseList(JSONArray(it)) } ?: emptyList()

    /** The config whose id is stored as current_config_id; null when none is stored or the list lacks it. */
    fun getCurrentConfig(): Config? {
        val id = mmkv.decodeString("current_config_id")?.toLong() ?: return null
        return getConfigList().firstOrNull { it.id == id }
    }
}
