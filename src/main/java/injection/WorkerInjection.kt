package injection

import api.DeviceApi
import com.tencent.mmkv.MMKV
import org.koin.core.context.GlobalContext

/** A worker's component from Koin by kind: 0 the backend's device API, 1 the local store. */
class WorkerInjection(owner: Any, private val kind: Int) : () -> Any {
    override fun invoke(): Any = GlobalContext.get().get(if (kind == 0) DeviceApi::class else MMKV::class)
}
