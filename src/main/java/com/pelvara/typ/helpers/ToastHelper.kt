package com.pelvara.typ.helpers

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.interfaces.OnItemClickListener

/**
 * Short messages as toasts on the application context, and OK / OK-Cancel dialogs on a screen.
 */
object ToastHelper {

    fun displayInfo(message: String) {
        // The application context lets a toast show from a fragment with no activity or after its
        // screen has closed.
        Toast.makeText(ApplicationLoader.getInstance(), message, Toast.LENGTH_SHORT).show()
    }

    fun displayInfo(@StringRes message: Int) {
        displayInfo(ApplicationLoader.getInstance().getString(message))
    }

    fun displayDialog(context: Context?, message: String) {
        // A null context throws here. The appcompat dialog needs an activity context with an
        // AppCompat theme.
        AlertDialog.Builder(context!!).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    fun displayDialog(context: Context, @StringRes message: Int) {
        displayDialog(context, context.getString(message))
    }

    /**
     * OK reports position 0 to the listener; Cancel only closes the dialog.
     */
    fun displayDialogOkCancel(context: Context?, message: String, listener: OnItemClickListener) {
        // Cancel has no listener, so it only dismisses the dialog. OK reports 0 whatever list the
        // listener serves.
        AlertDialog.Builder(context!!).setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> listener.onItemClick(0) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }
}
