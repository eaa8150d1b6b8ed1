package state

import java.util.concurrent.ConcurrentHashMap

/** App-wide values kept where they arrive: the push token under "token". */
object AppState {
    @JvmField val params: MutableMap<String, Any> = ConcurrentHashMap()
}
