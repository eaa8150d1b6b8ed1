package activity

import android.view.View
import com.quatanix.presentation.ui.WebViewActivity

/** The toolbar's up button (kind 0): acts as the back key. */
class NavigationClickListener(private val activity: WebViewActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) = activity.onBackPressed()
}
