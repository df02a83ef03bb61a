/*
 * Click handler that starts a switch scan through the dialog's startScanSwitch.
 */
package com.melratix.recipe

import android.view.View

class ScanSwitchClickListener(private val dialog: LightDetailActivity.AddSwitchDialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.startScanSwitch()
    }
}
