/*
 * Click listener that starts a plug scan by calling startScanPlug on its dialog.
 */
package com.melratix.recipe

import android.view.View

internal class AddPlugDialogStartScanListener(private val dialog: ApplianceSettopboxActivity.AddPlugDialog) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.startScanPlug()
    }
}
