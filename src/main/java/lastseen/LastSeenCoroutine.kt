package lastseen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.Continuation

/** While the VPN is connected, reports the device as seen to the backend, once a minute. */
class LastSeenCoroutine(private val updater: LastSeenUpdater, completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            withContext(Dispatchers.IO) {
                try {
                    updater.backend.post("users/last-seen", JSONObject().put("deviceId", updater.deviceId))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            delay(60_000)
        }
    }
}
