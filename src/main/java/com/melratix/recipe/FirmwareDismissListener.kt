/*
 * Click listener that only closes the firmware update dialog and sends no request.
 */
package com.melratix.recipe

import android.view.View

internal class FirmwareDismissListener(private val dialog: MainFragmentHome.FirmwareUpdateDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.firmwareUpdateDialog.dismiss()
    }
}
