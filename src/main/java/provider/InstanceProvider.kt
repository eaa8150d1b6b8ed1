package provider

import api.DeviceApi
import app.config.ConfigModel
import org.koin.core.context.GlobalContext

/** A component from Koin by kind: 14 the backend's device API, 16 the app's ConfigModel. */
class InstanceProvider(private val kind: Int, owner: Any) : () -> Any {
    override fun invoke(): Any = GlobalContext.get().get(if (kind == 14) DeviceApi::class else ConfigModel::class)
}
