package app.config

import android.app.AlertDialog
import android.content.Context

/** The screen's dialog helper (the bindings' dialogHelper): one message dialog at a time. */
class ErrorModel {
    private var dialog: AlertDialog? = null

    /** Shows message in place of the dialog shown before; null only dismisses that one. */
    fun show(context: Context, message: ErrorMessage?) {
        dialog?.dismiss()
        dialog = message?.let {
            AlertDialog.Builder(context).setTitle(it.title).setMessage(it.content)
                .setPositiveButton(android.R.string.ok, null).show()
        }
    }
}
