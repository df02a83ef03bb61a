/*
 * Click listener that only dismisses the password dialog, sending nothing to the device.
 */
package com.melratix.recipe

import android.view.View

class WiFiPasswordCancelListener(private val dialog: ChangeWifiActivity.WiFiPasswordDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.wifiPasswordDialog.dismiss()
    }
}
