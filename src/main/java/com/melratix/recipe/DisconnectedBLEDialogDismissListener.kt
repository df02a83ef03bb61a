/*
 * Click listener that closes the disconnected-BLE dialog held by the given dialog wrapper.
 */
package com.melratix.recipe

import android.view.View

class DisconnectedBLEDialogDismissListener(private val dialog: ChangeWifiActivity.DisconnectedBLEDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.disconnectedBLEDialog.dismiss()
    }
}
