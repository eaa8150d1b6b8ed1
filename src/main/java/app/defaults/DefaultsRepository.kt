package app.defaults

import com.tencent.mmkv.MMKV
import config.ProfileCredentials

/** The app's own credentials, kept in the local store: a config that leaves its credentials empty takes these. */
class DefaultsRepository(private val mmkv: MMKV) {
    fun getDefaults() = ProfileCredentials(mmkv.decodeString("username"), null, mmkv.decodeString("password"), mmkv.decodeString("uuid"))
}
