/*
 * Each invoke asks Koin's global container for the class that the kind selects, so the caller gets
 * whatever instance Koin's definition of that class supplies.
 */
package activity

import app.config.AppModel
import app.config.ConfigModel
import app.config.ConfigViewModel
import app.config.ErrorModel
import app.config.VpnModel
import com.quatanix.presentation.ui.MainActivity
import org.koin.core.context.GlobalContext

/** MainActivity's components from Koin by kind: 1 AppModel, 2 VpnModel, 3 ConfigModel, 4 ConfigViewModel, 5 its dialog helper. */
class ComponentFactory(owner: MainActivity, private val kind: Int) : () -> Any {
    /**
     * Any kind other than 1 to 4 yields ErrorModel, not only kind 5.
     */
    override fun invoke(): Any = GlobalContext.get().get(
        when (kind) {
            1 -> AppModel::class
            2 -> VpnModel::class
            3 -> ConfigModel::class
            4 -> ConfigViewModel::class
            else -> ErrorModel::class
        }
    )
}
