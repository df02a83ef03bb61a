package com.melratix.recipe

import android.app.Dialog
import android.view.View

/**
 * Closes the password dialog without sending anything.
 */
class WiFiCancelClick(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
