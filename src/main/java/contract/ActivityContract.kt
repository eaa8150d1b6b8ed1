package contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/** MainActivity's launcher contracts by kind: 2 starts an activity for its result, 1 asks for a permission. */
class ActivityContract(kind: Int) : ActivityResultContract<Any, Any>() {
    @Suppress("UNCHECKED_CAST")
    private val contract = (if (kind == 2) ActivityResultContracts.StartActivityForResult()
        else ActivityResultContracts.RequestPermission()) as ActivityResultContract<Any, Any>

    override fun createIntent(context: Context, input: Any) = contract.createIntent(context, input)

    override fun parseResult(resultCode: Int, intent: Intent?) = contract.parseResult(resultCode, intent)
}
