/*
 * Add-plug dialog button: each click starts the dialog's plug scan through startScanPlug.
 */
package com.melratix.recipe

import android.view.View

internal class ApplianceVacuumActivityStartScanPlugListener(private val dialog : ApplianceVacuumActivity.AddPlugDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.startScanPlug()
    }
}
