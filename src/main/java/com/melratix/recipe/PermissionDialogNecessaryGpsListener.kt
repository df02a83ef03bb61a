/*
 * Click listener that shows the toast_necessary_gps message as a long toast, then finishes the
 * dialog's activity.
 */
package com.melratix.recipe

import android.view.View
import android.widget.Toast

class PermissionDialogNecessaryGpsListener(private val dialog: ChangeWifiActivity.PermissionDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_necessary_gps), Toast.LENGTH_LONG).show()
        dialog.activity.finish()
    }
}
