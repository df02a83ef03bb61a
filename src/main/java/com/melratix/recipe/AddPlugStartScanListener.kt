package com.melratix.recipe

import android.view.View

/**
 * Starts the plug scan of the Add Plug dialog.
 */
internal class AddPlugStartScanListener(private val dialog: ApplianceAirpurifierActivity.AddPlugDialog) : View.OnClickListener {
    /**
     * The clicked view is ignored; each click calls startScanPlug once.
     */
    override fun onClick(view: View) {
        dialog.startScanPlug()
    }
}
