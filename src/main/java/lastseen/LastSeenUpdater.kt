package lastseen

import api.BackendClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Holds the one job that tells the backend this device was last seen now. */
class LastSeenUpdater(@JvmField val scope: CoroutineScope, val backend: BackendClient, val deviceId: String) {
    @JvmField
    var job: Job? = null
}
