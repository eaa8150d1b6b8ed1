package activity

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.util.AppHelpers
import com.quatanix.presentation.ui.MainActivity

/**
 * The main screen's launcher results: kind 0 the VPN consent (given: connect), kind 1 the
 * notification permission (refused: the VPN's notification stays hidden, nothing else changes).
 */
class ActivityResultHandler<O>(private val activity: MainActivity, private val kind: Int) : ActivityResultCallback<O> {
    override fun onActivityResult(result: O) {
        if (kind == 0 && (result as ActivityResult).resultCode == Activity.RESULT_OK) {
            AppHelpers.startVpnConnection(activity)
        }
    }
}
