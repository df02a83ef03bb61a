package com.melratix.recipe

import android.view.View

/**
 * Closes the lost-connection dialog; its dismiss returns the screen to the device list.
 */
class DisconnectedOkClick(private val dialog: AddLightActivity.DisconnectedBLEDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.disconnectedBLEDialog.dismiss()
    }
}
