package com.melratix.recipe

import android.view.View

/**
 * Closes the password dialog without sending anything.
 */
class WiFiCancelClick(private val dialog: AddLightActivity.WiFiPasswordDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.wifiPasswordDialog.dismiss()
    }
}
