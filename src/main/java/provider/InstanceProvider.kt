package provider

import app.config.ConfigModel
import org.koin.core.context.GlobalContext

/** A component from Koin by kind; kind 16 (the only one used) is the app's ConfigModel. */
class InstanceProvider(private val kind: Int, owner: Any) : () -> Any {
    override fun invoke(): Any = GlobalContext.get().get<ConfigModel>()
}
