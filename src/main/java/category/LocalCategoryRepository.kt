package category

import android.content.Context
import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject

data class Category(val id: Long, val name: String)

/** The categories kept in the local store under "categories". */
class LocalCategoryRepository(val mmkv: MMKV, val fallbackSource: FallbackSource) {
    fun saveCategories(list: List<Category>) {
        mmkv.encode("categories", JSONArray(list.map { JSONObject().put("id", it.id).put("name", it.name) }).toString())
    }

    companion object {
        fun parseCategories(array: JSONArray): List<Category> = (0 until array.length()).map {
            val item = array.getJSONObject(it)
            Category(item.getLong("id"), item.getString("name"))
        }
    }
}

/** The categories bundled with the app (an asset), for when none are stored. */
class FallbackSource(private val context: Context, private val asset: String) {
    fun read() = JSONObject(context.assets.open(asset).bufferedReader().use { it.readText() })
}
