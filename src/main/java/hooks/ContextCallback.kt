package hooks

import android.content.Context
import mapping.StateMessageMapper

/** Callbacks that act on a context; kind 2 broadcasts the DNSTT module's state as its MessageType. */
class ContextCallback(private val context: Context, private val kind: Int) {
    fun onStateChanged(key: Int) {
        when (kind) {
            2 -> StateMessageMapper.fromValue(key).send(context)
        }
    }
}
