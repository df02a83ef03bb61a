/*
 * Cancel handler that only dismisses the firmware update dialog and sends nothing.
 */
package com.melratix.recipe

import android.view.View

internal class FirmwareUpdateCancelListener(private val dialog: LightDetailActivity.FirmwareUpdateDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.firmwareUpdateDialog.dismiss()
    }
}
