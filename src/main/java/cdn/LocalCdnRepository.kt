/*
 * Keeps CDN entries in MMKV as one JSON array string of name and address objects, and reads them
 * back through parseCdns, which the remote repository shares.
 */
package cdn

import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject

data class Cdn(val name: String, val address: String)

/** The CDN entries kept in the local store under "cdns". */
class LocalCdnRepository(val mmkv: MMKV) {
    /**
     * Nothing stored gives an empty list, while a stored string that is not a JSON array throws
     * JSONException.
     */
    fun getCdns(): List<Cdn> = mmkv.decodeString("cdns")?.let { parseCdns(JSONArray(it)) } ?: emptyList()

    fun saveCdns(list: List<Cdn>) {
        mmkv.encode("cdns", JSONArray(list.map { JSONObject().put("name", it.name).put("address", it.address) }).toString())
    }

    companion object {
        fun parseCdns(array: JSONArray): List<Cdn> = (0 until array.length()).map {
            val item = array.getJSONObject(it)
            Cdn(item.getString("name"), item.getString("address"))
        }
    }
}
