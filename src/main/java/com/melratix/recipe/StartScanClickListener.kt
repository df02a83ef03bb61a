/*
 * Click handler that starts the dialog's switch scan on each tap of the bound view.
 */
package com.melratix.recipe

import android.view.View

class StartScanClickListener(private val dialog: LightsGroupDetailActivity.AddSwitchDialog) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.startScanSwitch()
    }
}
