package lastseen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.net.HttpURLConnection
import java.net.URL

/** Holds the one job that tells the backend this device was last seen now. */
class LastSeenUpdater(@JvmField val scope: CoroutineScope, val backendUrl: String, val deviceId: String) {
    @JvmField
    var job: Job? = null
}

/** POSTs a JSON body to the backend; answers the HTTP status. */
internal fun postJson(url: String, json: String): Int {
    val http = URL(url).openConnection() as HttpURLConnection
    try {
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write(json.toByteArray()) }
        return http.responseCode
    } finally {
        http.disconnect()
    }
}
