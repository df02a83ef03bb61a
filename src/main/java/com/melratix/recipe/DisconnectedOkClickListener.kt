package com.melratix.recipe

import android.view.View

/**
 * Closes the lost-connection dialog; its dismiss returns the screen to the device list.
 */
class DisconnectedOkClickListener(private val dialog: ChangeHubActivity.DisconnectedBLEDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.disconnectedBLEDialog.dismiss()
    }
}
