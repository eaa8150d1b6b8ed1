/*
 * Posts the device id and username to users/username and, once that succeeds, stores the username
 * in preferences.
 */
package viewmodel

import app.config.VpnModel
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import kotlin.coroutines.Continuation

/** Tells the backend which username this device connects with, then remembers that it did. */
class SaveUsernameCoroutine(
    private val vpnModel: VpnModel,
    private val deviceId: String,
    private val username: String,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            vpnModel.backend.post("users/username", JSONObject().put("deviceId", deviceId).put("username", username))
            // Only after the post returns normally; on failure the stack trace is printed and the
            // preference keeps its old value.
            vpnModel.preferences.edit().putString("CURRENT_USERNAME_SAVE_IN_SERVER", username).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
