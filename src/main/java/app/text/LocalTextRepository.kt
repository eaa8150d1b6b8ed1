package app.text

import com.tencent.mmkv.MMKV
import model.ConfigMap
import org.json.JSONObject

/** The app texts kept in the local store: "texts" (label → text) and their version, "text_version". */
class LocalTextRepository(private val mmkv: MMKV) {
    fun stringResources(): ConfigMap {
        val texts = JSONObject(mmkv.decodeString("texts") ?: "{}")
        return ConfigMap(texts.keys().asSequence().associateWith { texts.getString(it) })
    }

    fun version() = mmkv.decodeString("text_version")?.toLong() ?: 0L

    fun saveTexts(texts: List<Text>, version: Long) {
        mmkv.encode("texts", JSONObject(texts.associate { it.label to it.text }).toString())
        mmkv.encode("text_version", version.toString())
    }
}
